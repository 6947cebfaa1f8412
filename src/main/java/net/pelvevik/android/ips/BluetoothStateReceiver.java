package net.pelvevik.android.ips;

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
            int state = intent.getIntExtra(ObservationProcessor.decrypt(""), -2147483648);

            switch (state) {
                case 10:
                    // Adapter turned off: turn it back on if the scanner disabled it
                    if (controller.reEnablePending) {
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
                case 12:
                    if (controller.scanning) {
                        controller.stopScanning();
                        controller.startScanning();
                    }
                    break;
            }
        }
    }
}
