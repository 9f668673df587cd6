/*
 * Passes Bluetooth adapter state changes to MainTab.mainTab.chkBlueThooth: false when the adapter
 * is off and true when it is on. Turning-on and turning-off states are ignored, as is everything
 * while MainTab.mainTab is null.
 */
package com.solberio.allilocal.beacon;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solberio.allilocal.MainTab;

public class BluetoothReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {

			// The new state is read back from the default adapter, not from the intent extras.
			final BluetoothAdapter bluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
				if (MainTab.mainTab != null) {
					MainTab.mainTab.chkBlueThooth(false);
				}
			} else if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
				if (MainTab.mainTab != null) {
					MainTab.mainTab.chkBlueThooth(true);
				}
			}
		}
	}
}
