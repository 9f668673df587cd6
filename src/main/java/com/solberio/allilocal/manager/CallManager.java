/*
 * Places a phone call to a company entry. call asks the server, through HttpManager.companyCall,
 * about the entry's _id and dials the returned virtual_phone when it is non-empty. Otherwise it
 * starts a BizLinkNetworkTask with the entry's phone and "36", and onComplete dials the number
 * that task returns. Before each dial, setDataBase records the entry in the recent-call provider.
 * item keeps the entry so the asynchronous path can still record it.
 */
package com.solberio.allilocal.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.velvitec.bizlink.BizLinkNetworkTask;
import com.solberio.allilocal.ILocalDB;

import org.json.JSONObject;

public class CallManager implements BizLinkNetworkTask.TrigerNetwork {
	private BizLinkNetworkTask biz;
	private Context context;
	private JSONObject item;

	public CallManager(Context context) {
		this.context = context;
	}

	public void call(JSONObject item) throws Exception {
		this.item = item;

		HttpManager httpManager = new HttpManager(context);
		String result = httpManager.companyCall(item.getString("_id"));
		JSONObject call_item = new JSONObject(result);

		if (call_item.getString("virtual_phone").length() > 0) {
			intentCall(call_item.getString("virtual_phone"));
		} else {
			biz = new BizLinkNetworkTask();
			biz.setTrigerNetwork(this);
			biz.execute();
			biz.SendDataToNetwork(item.getString("phone").trim(), "36");
		}
	}

	private void intentCall(String phone_num) {
		setDataBase();

		Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone_num));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	private void setDataBase() {
		ContentResolver cr = context.getContentResolver();

		// 최근 전화 저장
		try {
			Cursor cs = cr.query(ILocalDB.CONTENT_CALL_URI, null, null, null,
					null);
			// Once more than 100 rows exist, the first row the cursor returns is deleted, one row
			// per call.
			if (cs.getCount() > 100) {
				cs.moveToFirst();
				cr.delete(ILocalDB.CONTENT_CALL_URI, "_id = " + cs.getLong(0),
						null);
			}

			cs.close();

			String where = "phone = ?";
			// Earlier rows for the same phone are removed, so the inserted row is the only one for
			// that number.
			cr.delete(ILocalDB.CONTENT_CALL_URI, where,
					new String[] { item.getString("phone").trim() });

			ContentValues values = new ContentValues();
			values.put("name", item.getString("name").trim());
			// Uses the category array's second element in brackets, e.g. ["a","Cafe"] becomes
			// [Cafe]. If any key is missing, the catch below skips the record, but the call still
			// goes ahead.
			values.put("category",
					"[" + item.getJSONArray("category").getString(1).trim()
							+ "]");
			values.put("addr", item.getString("addr_s").trim());
			values.put("phone", item.getString("phone").trim());

			cr.insert(ILocalDB.CONTENT_CALL_URI, values);

		} catch (Exception e) {

		}
	}

	@Override
	public String onComplete(String result_data) {
		// A null result from the network task places no call.
		if (result_data != null) {
			intentCall(result_data);
		}

		return null;
	}
}
