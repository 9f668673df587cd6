// Stand-in for the GCM client library (com.google.android.gcm), which no registry serves: the
// manifest receiver for push intents. It passes each one on to <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		// Unlike the GCM library's receiver, this takes no wake lock before starting the service.
		context.startService(intent);
	}
}
