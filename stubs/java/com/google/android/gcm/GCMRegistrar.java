// Stand-in for the GCM client library (com.google.android.gcm), which no registry serves and
// whose server is shut down. Registration is local: register() makes a random registration id
// and hands it to <package>.GCMIntentService as a REGISTRATION intent; nothing talks to Google.
// The id and the "registered on server" flag live in SharedPreferences "com.google.android.gcm".
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/**
	 * Every device can take part here, so this never throws.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * Nothing in the manifest is needed by this stand-in, so this never throws.
	 */
	public static void checkManifest(Context context) {
	}

	/**
	 * Makes a new registration id and delivers it to the app's GCMIntentService.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = serviceIntent(context, GCMBaseIntentService.ACTION_REGISTRATION);
		// senderIds is ignored here, while the GCM library sends them to Google's GCM service to
		// obtain the id.
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		context.startService(intent);
	}

	/**
	 * Tells the app's GCMIntentService that the device is unregistered.
	 */
	public static void unregister(Context context) {
		Intent intent = serviceIntent(context, GCMBaseIntentService.ACTION_REGISTRATION);
		intent.putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, context.getPackageName());
		context.startService(intent);
	}

	/**
	 * The current registration id, or "" when there is none.
	 */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		// This stub keeps only the flag, whereas the GCM library also stores an expiry time and
		// answers false once it has passed.
		return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	static Intent serviceIntent(Context context, String action) {
		Intent intent = new Intent(action);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		return intent;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
