/*
 * Reacts to adapter state broadcasts for a BluetoothController. It re-enables an adapter that
 * BleScanCallback switched off, and restarts an active scan once the adapter is on again. The two
 * classes share reEnablePending as a one-shot handoff.
 */
package net.pelvevik.android.ips;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class BluetoothStateReceiver extends BroadcastReceiver {
    final BluetoothController controller;

    BluetoothStateReceiver(BluetoothController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ObservationProcessor.decrypt(""))) {
            // A missing extra yields BluetoothAdapter.ERROR, which falls to default and is
            // ignored.
            int state = intent.getIntExtra(ObservationProcessor.decrypt(""), BluetoothAdapter.ERROR);

            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    // Adapter turned off: turn it back on if the scanner disabled it
                    if (controller.reEnablePending) {
                        // The flag is cleared before enable(), so each scan failure turns the
                        // adapter back on at most once.
                        controller.reEnablePending = false;
                        try {
                            controller.bluetoothAdapter.enable();
                        } catch (Exception e) {
                            Log.e(ObservationProcessor.decrypt(""), ObservationProcessor.decrypt(""), e);
                        }
                    }
                    break;
                default:

                    break;
                case BluetoothAdapter.STATE_ON:
                    // Stopping and then starting registers the scan again on the fresh adapter;
                    // this happens only when the controller was scanning.
                    if (controller.scanning) {
                        controller.stopScanning();
                        controller.startScanning();
                    }
                    break;
            }
        }
    }
}
