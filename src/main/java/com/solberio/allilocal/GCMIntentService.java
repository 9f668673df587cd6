/*
 * Handles push callbacks from the GCM library. A new registration id is reported to the app server
 * with the device uuid, and unregistration is reported only when the registrar says the server
 * knows the device. Each message's "msg" extra, a JSON string, becomes a notification:
 * generateNotification reads its text and type, stores it as the singleton's company_detail, and
 * opens Event for type "event", PointMgmt for any other type, or MainActivity when parsing failed.
 */
package com.solberio.allilocal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.solberio.allilocal.tab4.Event;
import com.solberio.allilocal.tab5.PointMgmt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 푸시 관련 IntentService
 */
public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Passes the sender identifier the base service registers with.
	 */
	public GCMIntentService() {
		super("sender@mail.example");
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.i("crom", "onError!!");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
	    Log.i("crom", "onMessage!! = "
	            + intent.getExtras().getString("msg"));
		// The extra is expected to hold a JSON object; anything else ends in an "Error!"
		// notification.
		String msg = intent.getExtras().getString("msg");
		generateNotification(context, msg);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i("crom", "onRegistered!!");
	    ServerUtilities.register(context, registrationId, ILocalSingleton.getInstance().uuid );
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		 Log.i("crom", "onUnregistered!!");
	    if (GCMRegistrar.isRegisteredOnServer(context)) {
	    	ServerUtilities.unregister(context, registrationId);
	    } else {
	        Log.i(GCMBaseIntentService.class.getSimpleName(),
	            "Ignoring unregister callback");
	    }
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i("crom", "onDeletedMessages!!");
		// This text is not JSON, so it always produces an "Error!" notification that opens
		// MainActivity.
		generateNotification(context, "DeleteMessages");
	}
	
	/**
	 * 노티피케이션 생성 및 처리
	 */
	private static void generateNotification(Context context, String message) {
		String msg;
		int type = -1;
		
		// getString throws when "url" is absent, so it must be present though its value is unused;
		// since type is set last, any missing key leaves it at -1.
		try {
			JSONObject json_obj = new JSONObject(message);
			msg = json_obj.getString("msg");
			json_obj.getString("url");
			String typeStr = json_obj.getString("type");
			
			if(typeStr.equals("event")) type = 0;
			else type = 1;
			
		}catch (Exception e) {
			msg = "Error!";			
		}		
		
		int icon = R.drawable.ilocal_icon;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, msg, when);
		String title = context.getString(R.string.app_name);
		
		Intent notificationIntent;
		// Parsed again and kept in the singleton; on failure the previous company_detail stays.
		try {
			ILocalSingleton.getInstance().company_detail = new JSONObject(message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(type == 0) {
			notificationIntent = new Intent(context, Event.class);
		}else if(type == 1) {
			notificationIntent = new Intent(context, PointMgmt.class);
		}else {
			notificationIntent = new Intent(context, MainActivity.class);
		}
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
	
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(context, title, msg, intent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// The fixed id 0 makes each new notification replace the previous one.
		notificationManager.notify(0, notification);
	}
}
