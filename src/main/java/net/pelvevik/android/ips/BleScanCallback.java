/*
 * Receives BLE scan callbacks for a BluetoothController and forwards results to its
 * processScanResult. On a registration failure it switches the adapter off, so that
 * BluetoothStateReceiver can switch it back on.
 */
package net.pelvevik.android.ips;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import java.util.List;

final class BleScanCallback extends ScanCallback {
    final BluetoothController controller;

    BleScanCallback(BluetoothController controller) {
        this.controller = controller;
    }

    @Override
    public void onScanFailed(int errorCode) {
        Log.e(ObservationProcessor.decrypt(""), StringDecoder.decrypt("") + errorCode);
        if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
            try {
                // The flag is set before disable() so the STATE_OFF broadcast sees it. It is
                // cleared again if disable() throws, so a later unrelated off is not undone.
                controller.reEnablePending = true;
                controller.bluetoothAdapter.disable();
            } catch (Exception e) {
                controller.reEnablePending = false;
                Log.e(ObservationProcessor.decrypt(""), StringDecoder.decrypt(""), e);
            }
        }

    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        if (result != null && result.getScanRecord() != null) {
            this.controller.processScanResult(result);
        }

    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        // Batched results are each forwarded as they are.
        for (ScanResult result : results) {
            this.controller.processScanResult(result);
        }

    }
}
