// Stand-in for the Noke lock maker's device SDK (served by no registry here): the listener the
// library reports to.
package com.noke.nokemobilelibrary;

public interface NokeServiceListener {
    void onNokeDiscovered(NokeDevice noke);
    void onNokeConnecting(NokeDevice noke);
    void onNokeConnected(NokeDevice noke);
    void onNokeSyncing(NokeDevice noke);
    void onNokeUnlocked(NokeDevice noke);
    void onNokeDisconnected(NokeDevice noke);
    void onNokeShutdown(NokeDevice noke, Boolean isLocked, Boolean didTimeout);
    void onBluetoothStatusChanged(int bluetoothStatus);
    void onDataUploaded(int result, String message);
    void onError(NokeDevice noke, int error, String message);
}
