/*
 * Builds one offer page from a JSON string kept in its arguments. newInstance serialises the
 * activity's offer at a position together with a drawing scale, and onCreateView parses it back,
 * fills in the texts and coupon image and wires the take-coupon button. The button either sends a
 * logged-out user to Login or runs NetworkTakeCoupon. That task posts to take_coupon.php in the
 * background and updates the button from the JSON reply.
 */
package com.solberio.allilocal.alert;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.CustomHttpClient;
import com.solberio.allilocal.manager.ImageDownloader;
import com.solberio.allilocal.manager.PreferencesManager;
import com.solberio.allilocal.user.Login;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * One page of BeaconAlertActivity: the offer at its position, with a button that takes the
 * coupon for the logged-in user.
 */
public class MyFragment extends Fragment {
	
	/**
	 * The offer is copied into the arguments, so the page can be rebuilt without the activity's
	 * list. isBlured is not used: MyPagerAdapter keeps every page fully opaque.
	 */
	public static Fragment newInstance(BeaconAlertActivity ctx, int position, float scale, boolean isBlured) {
		Bundle b = new Bundle();
		b.putString("item", ctx.items.optJSONObject(position).toString());
		b.putFloat("scale", scale);
		MyFragment f = new MyFragment();
		f.setArguments(b);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.beacon_alert_item, container, false);
		MyLinearLayout root = (MyLinearLayout)view.findViewById(R.id.root);
		// The scale is applied before parsing, so even a page whose item cannot be read is drawn
		// at its scale.
		root.setScaleBoth(getArguments().getFloat("scale"));
		
		final JSONObject item;
		try {
			item = new JSONObject(getArguments().getString("item"));
		} catch (Exception e) {
			// An unreadable item leaves the inflated layout with no texts, no image and no button
			// listener.
			return view;
		}
		
		((TextView)view.findViewById(R.id.c_name)).setText(item.optString("c_name"));
		((TextView)view.findViewById(R.id.name)).setText(item.optString("name"));
		((TextView)view.findViewById(R.id.date)).setText(item.optString("s_date") + " ~ " + item.optString("e_date"));
		// No image request is made when img_id is missing or empty.
		if (item.optString("img_id").length() > 0)
			ImageDownloader.download(ILocalSingleton.c_img_url + "?type=n&img_id=" + item.optString("img_id"), (ImageView)view.findViewById(R.id.coupone_img));
		
		final Button btn = (Button)view.findViewById(R.id.coupone_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PreferencesManager pm = new PreferencesManager(getActivity());
				// A getLogin() of 0 takes the logged-out branch: Login opens and no coupon request
				// is sent.
				if (pm.getLogin() == 0) {
					startActivity(new Intent(getActivity(), Login.class));
					Toast.makeText(getActivity(), "로그인 하셔야 쿠폰 발급이 가능합니다.", Toast.LENGTH_SHORT).show();
				} else {
					// The three arguments arrive in doInBackground as params[0], params[1] and
					// params[2], and are posted as u_id, u_name and coupon_id in that order.
					new NetworkTakeCoupon(btn).execute(pm.getEmail(), pm.getNickName(), item.optString("_id"));
				}
			}
		});
		return view;
	}
	
	/**
	 * Takes the coupon with u_id, u_name and coupon_id, as the other take_coupon callers do, and
	 * shows the server's answer. The button is disabled once the coupon is issued.
	 */
	private class NetworkTakeCoupon extends AsyncTask<String, String, String> {
		private ProgressDialog dialog;
		private Button btn;
		private Context ctx;
		
		NetworkTakeCoupon(Button btn) {
			this.btn = btn;
			// The application context is taken now, while the fragment is attached, so the toasts
			// in onPostExecute do not depend on a later getActivity().
			ctx = getActivity().getApplicationContext();
		}
		
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(getActivity(), "", "쿠폰 발급중입니다. 잠시만 기다리세요...", true);
		}
		
		@Override
		protected String doInBackground(String... params) {
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				http_client.getParams().setParameter("http.connection.timeout", 10000);
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url + "/api/take_coupon.php");
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				name_value.add(new BasicNameValuePair("u_id", params[0]));
				name_value.add(new BasicNameValuePair("u_name", params[1]));
				name_value.add(new BasicNameValuePair("coupon_id", params[2]));
				http_post.setEntity(new UrlEncodedFormEntity(name_value, "UTF-8"));
				HttpResponse response = http_client.execute(http_post);
				// The reply is read line by line, and each line is followed by a newline. The
				// buffer size of 8 chars only affects how much is read at a time.
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();
				for (String line = null; (line = reader.readLine()) != null;) {
					builder.append(line).append("\n");
				}
				return builder.toString();
			} catch (Exception e) {
				// null signals any network or read failure to onPostExecute.
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Closed first, so the dialog goes away on every path below.
			dialog.cancel();
			try {
				JSONObject jObject = new JSONObject(result);
				// A positive err is an error and shows the server's errMsg or a default text. err
				// 0, or a negative err, counts as issued: {"err":0} disables the button.
				if (jObject.getInt("err") > 0) {
					Toast.makeText(ctx, jObject.optString("errMsg", "서버 오류가 발생하여 작업을 중단했습니다."), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(ctx, "쿠폰이 발급되었습니다.", Toast.LENGTH_LONG).show();
					btn.setEnabled(false);
					btn.setBackgroundColor(0xff999999);
					btn.setText("발급 완료");
				}
			} catch (Exception e) {
				// Reached for a null result, or for a body that is not JSON or lacks err.
				Toast.makeText(ctx, R.string.toast_network_err, Toast.LENGTH_LONG).show();
			}
		}
	}
}
