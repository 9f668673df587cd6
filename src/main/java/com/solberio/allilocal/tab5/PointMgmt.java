/*
 * Shows the signed-in user's point balance and three buttons that lead to a point list, a notice
 * dialog and the user's product list. When the window attaches, a background task posts the stored
 * email to the server's get_my_point endpoint, reads the JSON reply and writes the formatted
 * balance into the layout. The two list buttons try to embed the target activity inside the Tab5
 * activity group and fall back to a normal startActivity when this screen is not hosted by Tab5 or
 * embedding throws.
 */
package com.solberio.allilocal.tab5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.CustomHttpClient;
import com.solberio.allilocal.manager.PreferencesManager;
import com.solberio.allilocal.tab1.Tab1;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PointMgmt extends Activity {

	/**
	 * Set in onCreate and read on the background thread as the u_id form value, so it must exist
	 * before NetworkMyPoint runs.
	 */
	private PreferencesManager pm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.point_mgmt);

		pm = new PreferencesManager(this);
		
		Button btn_point_list = (Button) findViewById(R.id.btn_point_list);
		Button btn_get_product = (Button) findViewById(R.id.btn_get_product);
		Button btn_my_product = (Button) findViewById(R.id.btn_my_product);

		btn_point_list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(PointMgmt.this, PointList.class);
				// Opened on its own (from a push message), the list opens on its own too.
				if (!(getParent() instanceof Tab5)) {
					startActivity(i);
					return;
				}
				// Inside Tab5 the target is started through the group's LocalActivityManager under
				// the id "PointList" with FLAG_ACTIVITY_CLEAR_TOP, and its decor view replaces the
				// group's current view; any exception falls back to a normal launch.
				try {
					View view = Tab5.group.getLocalActivityManager().startActivity("PointList",i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
					view.setTag("");
					Tab5.group.replaceView(view);
				} catch (Exception e) {
					startActivity(i);
				}
			}
		});

		btn_get_product.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The builder first uses Tab1.group as its context; if building or showing throws,
				// the catch shows the same non-cancelable dialog with this activity as context, so
				// only the button closes it.
				try{
					AlertDialog.Builder builder = new AlertDialog.Builder(Tab1.group);
					builder.setTitle("안내")
							.setMessage(
									"기프티쇼 상품 만료로 인해 기존 포인트는 현금으로 지급해 드립니다. "
									+ "고객센터에 이메일/은행/계좌/예금주 를 남겨주시면 "
									+ "계좌 이체해 드리겠습니다. "
									+ "불편을 드려 죄송합니다.")
							.setCancelable(false)
							.setPositiveButton("확인",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.dismiss();
								}
							});
					
					AlertDialog alert = builder.create();
					alert.show();
				}catch(Exception e){
					AlertDialog.Builder builder = new AlertDialog.Builder(PointMgmt.this);
					builder.setTitle("안내")
								.setMessage(
										"기프티쇼 상품 만료로 인해 기존 포인트는 현금으로 지급해 드립니다. "
												+ "고객센터에 이메일/은행/계좌/예금주 를 남겨주시면 "
												+ "계좌 이체해 드리겠습니다. "
												+ "불편을 드려 죄송합니다.")
								.setCancelable(false)
								.setPositiveButton("확인",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										dialog.dismiss();
									}
								});
								
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});

		btn_my_product.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(PointMgmt.this, MyProductList.class);
				// Same embedding and fallback as the point list button, under the id
				// "MyProductList".
				if (!(getParent() instanceof Tab5)) {
					startActivity(i);
					return;
				}
				try {
						View view = Tab5.group.getLocalActivityManager().startActivity("MyProductList",i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
						Tab5.group.replaceView(view);
					} catch (Exception e) {
					startActivity(i);
				}
			}
		});
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Each time the window is attached a new task starts, so the balance is fetched again
		// rather than only once in onCreate.
		new NetworkMyPoint().execute("GetMyPoint");
	}

	@Override
	public void onBackPressed() {
		// A parent that is not a Tab5 fails the cast, and a missing parent fails the call; either
		// way the activity just finishes.
		try {
			Tab5 parent = (Tab5) getParent();
			parent.onBackPressed();
		} catch (Exception e) {
			finish();
		}
	}

	/**
	 * Result codes: 0 means success with my_point filled in, a positive value is the server's err
	 * field, and 100 means any exception. my_point is written on the background thread and read
	 * only in onPostExecute.
	 */
	private class NetworkMyPoint extends AsyncTask<String, String, Integer> {
		private int my_point;

		@Override
		protected void onPreExecute() {
			TextView my_point_view = (TextView) findViewById(R.id.point_des);
			my_point_view.setText("내 포인트 가져오는 중.");
			my_point_view.setTextSize(15f);
		}

		@Override
		protected Integer doInBackground(String... params) {
			return getPoint();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// On an exception the "fetching" text set in onPreExecute stays on screen with no
			// toast.
			if (result == 100) {
				return;
			}
			if (result > 0) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"네트워크 문제로 실패했습니다. 잠시후 다시 시도하세요.", Toast.LENGTH_SHORT);
				toast.show();
			} else if (result == 0) {
				TextView des = (TextView) findViewById(R.id.point_des);
				des.setText(R.string.t_point_des1);

				TextView my_point_view = (TextView) findViewById(R.id.my_point);
				// The pattern adds grouping separators, so a balance of 12345 is shown as "
				// 12,345P".
				DecimalFormat df = new DecimalFormat("#,###");
				my_point_view.setText(" " + df.format(my_point) + "P");
			}
		}

		private Integer getPoint() {
			try {
				HttpClient http_client = CustomHttpClient
						.getDefaultHttpClient();
				// Connection timeout of 10000 ms, set on the client returned by CustomHttpClient.
				http_client.getParams().setParameter(
						"http.connection.timeout", 10000); // timeout

				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url
						+ "/api/get_my_point.php");

				name_value
						.add(new BasicNameValuePair("u_id", pm.getEmail()));

				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(
						name_value, "UTF-8");
				http_post.setEntity(entityRequest);
				HttpResponse response = http_client.execute(http_post);

				// The whole body is read line by line and rejoined with newlines before being
				// parsed as one JSON object.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity()
								.getContent(), "UTF-8"), 8);

				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line).append("\n");
				}
				JSONObject jObject = new JSONObject(builder.toString());
				// A positive err returns before "ret" is read, so my_point keeps its previous
				// value.
				if (jObject.getInt("err") > 0) {
					return jObject.getInt("err");
				}

				JSONObject json_ret = jObject.getJSONObject("ret");
				my_point = json_ret.getInt("point");
				return 0;
			} catch (Exception e) {
				// Network failures, unparsable bodies and missing keys all land here as 100.
				return 100;
			}
		}
	}
}
