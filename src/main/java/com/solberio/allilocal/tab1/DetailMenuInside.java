/*
 * Shows one menu item's title, price, description and image, then fetches the item's per-entry
 * price rows from the server in the background. onCreate fills the views from intent extras and
 * from the image slot on the shared singleton, then starts NetworkMenuList. getMenuList runs off
 * the UI thread and posts the "_id" extra. It stores the reply's price array in the activity
 * fields jo and ja and sets menu_list. onPostExecute then hides the progress bar and either shows
 * an error toast or replaces the price text with one line per price row.
 */
package com.solberio.allilocal.tab1;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.CustomHttpClient;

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
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailMenuInside extends Activity{

	/**
	 * Written by the background task ("ret" object and its "price_info" array) and read in
	 * onPostExecute only when menu_list is 1.
	 */
	private JSONObject jo = null;
	private JSONArray ja;

	private JSONArray selected_menu_list;

	/**
	 * Kept as a field because onPostExecute may later overwrite the price text with the fetched
	 * list.
	 */
	TextView txt_price;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_menu_inside);

		Intent intent = getIntent();

		String title = intent.getExtras().getString("title");
		String price = intent.getExtras().getString("price");
		String comment = intent.getExtras().getString("comment");
		BitmapDrawable img = ILocalSingleton.getInstance().detail_menu_image;
		// Clearing the shared slot after reading means the image is handed over once; the next
		// screen must set it again.
		ILocalSingleton.getInstance().detail_menu_image = null;

		TextView txt_title = (TextView) findViewById(R.id.title);
		txt_price = (TextView) findViewById(R.id.price);
		TextView txt_comment = (TextView) findViewById(R.id.des);
		ImageView img_view = (ImageView) findViewById(R.id.img);

		txt_title.setText(title);

		// An empty price string shows fixed placeholder text instead of a blank view.
		if( price.equalsIgnoreCase("") ) {
			txt_price.setText("가격 정보 없음");
		} else {
			txt_price.setText(price);
		}

		if(comment.equals("")) {
			txt_comment.setText("상세 정보 없음");
		} else {
			txt_comment.setText(comment);
		}

		img_view.setImageDrawable(img);

		Button btn = (Button) findViewById(R.id.btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The string argument is not read by doInBackground; the request is built from this
		// activity's intent extras.
		new NetworkMenuList().execute("GetMenuList");
	}

	private class NetworkMenuList extends AsyncTask<String, String, Integer> {

		private ProgressBar pro_bar;
		/**
		 * Set to 1 only when getMenuList parsed price rows, telling onPostExecute that ja holds
		 * data.
		 */
		private int menu_list = 0;

		@Override
		protected Integer doInBackground(String... urls)
		{
			return getMenuList();
		}

		/**
		 * Result codes from getMenuList: 100 for any failure or a null "ret", another positive
		 * value for the server's "err" code, 0 for success.
		 */
		protected void onPostExecute(Integer result) {

			pro_bar.setVisibility(View.GONE);

			// 100 must be tested first because it would also match the positive-error branch.
			if(result == 100)
			{
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_SHORT);
				toast.show();
			}
			else if(result >0)
			{
				Toast toast = Toast.makeText(getApplicationContext(), "에러있다.", Toast.LENGTH_SHORT);
				toast.show();
			}
			else
			{
				if(menu_list ==1)
				{
					String[] menu = new String[ja.length()];

					for(int i = 0; i<ja.length(); i++) {
						try {
							// For example {"name":"Soup","pay":"5000"} becomes "Soup   5000", with
							// three spaces between name and pay.
							menu[i] = ja.getJSONObject(i).getString("name")+"   "+ja.getJSONObject(i).getString("pay");
						}
						catch(JSONException je) {}
						catch (RuntimeException e) {}
					}

					// Every entry on its own line; an empty list leaves the price text as shown.
					if(ja.length() > 0) {
						txt_price.setText(TextUtils.join("\n", menu));
					}
				}
			}
		}

		@Override
		protected void onPreExecute()
		{
			// The progress bar is looked up here on the UI thread, before doInBackground runs.
			pro_bar = (ProgressBar) findViewById(R.id.progressBar1);
		}

		private Integer getMenuList() {
			try
			{
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				// Connection attempts give up after 10 seconds and the exception becomes result
				// 100.
				http_client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);

				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url + "/api/get_company_menu_detail.php");

				List <NameValuePair> name_value = new ArrayList<NameValuePair>();
				name_value.add(new BasicNameValuePair("menu_id", getIntent().getExtras().getString("_id")));

				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);

				HttpResponse response = http_client.execute(http_post);
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();
				for (String line = null; (line = reader.readLine()) != null;)
				{
					// Each line gets its newline back; the JSON parser treats it as whitespace.
					builder.append(line).append("\n");
				}

				JSONObject jObject = new JSONObject(builder.toString());
				// A positive "err" is passed through as is, so err 3 shows the generic error
				// toast.
				if(jObject.getInt("err")>0)
				{
					return jObject.getInt("err");
				}
				else if(jObject.isNull("ret")) {
					return 100;
				}
				else {
					// Price rows are parsed only when the "price" extra equals this exact marker;
					// otherwise the call succeeds and the price text stays unchanged.
					if(getIntent().getExtras().getString("price").equals("품목별")) {
						menu_list = 1;
						jo = jObject.getJSONObject("ret");
						ja = jo.getJSONArray("price_info");
					}
				}
			}
			catch(Exception e)
			{
				// Any I/O, JSON or missing-key exception maps to 100.
				return 100;
			}
			return 0;
		}
	}
}
