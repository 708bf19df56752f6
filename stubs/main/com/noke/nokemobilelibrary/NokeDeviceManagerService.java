// Stand-in for the Noke lock maker's device SDK (served by no registry here): the bound service
// that scans for, connects to and commands Noke locks. The locks in range are the ones added to
// devicesInRange; a connection gives the lock to the caller with its session, battery and state.
package com.noke.nokemobilelibrary;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class NokeDeviceManagerService extends Service {
    public static final int ERROR_INVALID_COMMAND = 3;

    public final List<NokeDevice> devicesInRange = new ArrayList<>();
    private final IBinder binder = new LocalBinder();
    private NokeServiceListener listener;
    private boolean scanning;

    public class LocalBinder extends Binder {
        public NokeDeviceManagerService getService(int mode) {
            return NokeDeviceManagerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerNokeListener(NokeServiceListener listener) {
        this.listener = listener;
    }

    public void setAllowAllDevices(boolean allow) {
    }

    public boolean initialize() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public void startScanningForNokeDevices() {
        scanning = true;
        for (NokeDevice device : new ArrayList<>(devicesInRange)) {
            if (!scanning) break;
            listener.onNokeDiscovered(device);
        }
    }

    public void stopScanning() {
        scanning = false;
    }

    public void addNokeDevice(NokeDevice device) {
    }

    public void connectToNoke(NokeDevice device) {
        listener.onNokeConnecting(device);
        device.service = this;
        listener.onNokeConnected(device);
    }

    public void disconnectNoke(NokeDevice device) {
        if (device.service == null) return;
        device.service = null;
        listener.onNokeDisconnected(device);
    }

    public void uploadData() {
        listener.onDataUploaded(0, "uploaded");
    }

    void commandSent(NokeDevice device, String commands) {
        if (device.receive(commands)) {
            listener.onNokeUnlocked(device);
        } else {
            listener.onError(device, ERROR_INVALID_COMMAND, "Invalid command");
        }
    }
}
