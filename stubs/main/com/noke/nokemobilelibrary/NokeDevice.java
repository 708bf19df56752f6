// Stand-in for the Noke lock maker's device SDK (served by no registry here): a Noke lock as the
// library sees it. The lock itself is the device side: receive() is what it does with a command
// (a lock stand-in overrides it); this base accepts none.
package com.noke.nokemobilelibrary;

public class NokeDevice {
    private final String name;
    private final String mac;
    protected String session;
    protected Integer battery;
    protected int lockState;
    NokeDeviceManagerService service;

    public NokeDevice(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public String getSession() {
        return session;
    }

    public Integer getBattery() {
        return battery;
    }

    public int getLockState() {
        return lockState;
    }

    /** Hands the command to the lock over the connection. */
    public void sendCommands(String commands) {
        if (service != null) {
            service.commandSent(this, commands);
        }
    }

    /** The lock's side: whether it carries out the command. */
    protected boolean receive(String command) {
        return false;
    }
}
