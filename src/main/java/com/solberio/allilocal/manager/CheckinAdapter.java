/*
 * Adapts paged check-in reviews to a list view. checkin_list holds one JSONArray per loaded page
 * of row_cnt items, and offset is the number of items loaded. A position maps to page position /
 * row_cnt and index position % row_cnt. When offset is a nonzero multiple of row_cnt, getCount
 * adds one trailing row, and getView draws that row with all of its content hidden. Each content
 * row's button asks for confirmation, and NetworkReport then posts the report in the background.
 */
package com.solberio.allilocal.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solberio.allilocal.ILocalImageView;
import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;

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
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckinAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater mInflater;
	private int width;
	/**
	 * Number of items loaded so far. Together with row_cnt it sets getCount and decides which row
	 * is the trailing one.
	 */
	private int offset;
	private int row_cnt;
	ArrayList<JSONArray> checkin_list;

	public CheckinAdapter(Context con, ArrayList<JSONArray> rows, int offset_,
			int row_cnt_) {
		context = con;
		mInflater = LayoutInflater.from(context);
		offset = offset_;
		row_cnt = row_cnt_;
		checkin_list = rows;

		// The divide comes first, e.g. a 1080px screen gives 1080 / 7 = 154, then 154 * 5 = 770px.
		width = (context.getResources().getDisplayMetrics().widthPixels / 7) * 5;
	}

	/**
	 * Holds the row's child views on the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	class ViewHolder {
		TextView user_name;
		TextView date;
		TextView content;
		RatingBar rating;
		ImageView checkin_img;
		ImageView user_img;
		ImageView btn;
		ProgressBar c_progress;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.checkin_list_row, null);

			holder = new ViewHolder();
			holder.user_name = (TextView) convertView
					.findViewById(R.id.user_name);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.rating = (RatingBar) convertView.findViewById(R.id.rating);
			holder.checkin_img = (ImageView) convertView
					.findViewById(R.id.checkin_img);
			holder.user_img = (ImageView) convertView
					.findViewById(R.id.user_img);
			holder.btn = (ImageView) convertView.findViewById(R.id.btn);
			holder.c_progress = (ProgressBar) convertView
					.findViewById(R.id.progressBar1);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Recycled rows still show the previous item's bitmaps until they are cleared.
		holder.checkin_img.setImageBitmap(null);
		holder.user_img.setImageBitmap(null);

		// Content row unless this is the padded trailing position. For example, with row_cnt 10
		// and offset 20, positions 0-19 are content and 20 is trailing. With offset 15, getCount
		// equals offset, so every row is content.
		if (getCount() == 0 || offset == getCount()
				|| position != getCount() - 1) {

			// Height 0 collapses the check-in image. It stays collapsed unless a drawable with a
			// known size resets it below.
			LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(width, 0);

			holder.checkin_img.setLayoutParams(para);
			// A recycled trailing row comes with these hidden.
			holder.user_name.setVisibility(View.VISIBLE);
			holder.date.setVisibility(View.VISIBLE);
			holder.content.setVisibility(View.VISIBLE);
			holder.rating.setVisibility(View.VISIBLE);
			holder.btn.setVisibility(View.VISIBLE);

			JSONObject item;

			JSONArray page_items;
			try {
				// 해당 페이지
				page_items = checkin_list.get(position / row_cnt);
				item = page_items.getJSONObject(position % row_cnt);
			} catch (JSONException e) {
				return null;
			}

			try {
				holder.user_name.setText(item.getJSONObject("user").getString(
						"name"));
			} catch (JSONException e) {
				holder.user_name.setText("");
			}
			try {
				holder.date.setText(item.getString("date"));
			} catch (JSONException e) {
				holder.date.setText("");
			}
			try {
				holder.content.setText(item.getString("content"));
			} catch (JSONException e) {
				holder.content.setText("");
			}
			try {
				// The score is halved for the rating bar, e.g. 7 becomes 3.5 stars.
				holder.rating.setRating((float) item.getDouble("score") / 2);
			} catch (JSONException e) {
				holder.rating.setRating(0);
			}
			try {

				holder.checkin_img.setVisibility(View.VISIBLE);

				// Items carry Drawable objects under checkin_image. A missing key makes
				// JSONObject.get throw, which leaves the image cleared.
				Drawable check_drawable = (Drawable) item.get("checkin_image");
				
				if (check_drawable != null) {
					// Keeps the drawable's aspect ratio at the fixed width, e.g. width 770 and a
					// 400x300 drawable give 770 * 300 / 400 = 577.
					int tempHeight = width
							* check_drawable
									.getMinimumHeight()
							/ check_drawable
									.getMinimumWidth();

					LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
							width, tempHeight);
					cp.setMargins(0, 10, 0, 0);
					holder.checkin_img.setLayoutParams(cp);
					holder.checkin_img.setImageDrawable((Drawable) item
							.get("checkin_image"));

					// img_id rides on the view tag, and the click handler reads it from v to open
					// ILocalImageView.
					holder.checkin_img.setTag(item.getString("img_id"));

					holder.checkin_img.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putString("img_id", (String) v.getTag());

							Intent intent = new Intent(context,
									ILocalImageView.class);
							intent.putExtras(bundle);
							context.startActivity(intent);
						}
					});
				}

				
			} catch (JSONException e) {
				holder.checkin_img.setImageDrawable(null);

			}

			try {

				holder.user_img.setVisibility(View.VISIBLE);
				// A missing user_image key throws, and the row then shows the default
				// review_photo.
				holder.user_img.setImageDrawable((Drawable) item
						.get("user_image"));
			} catch (JSONException e) {
				holder.user_img.setVisibility(View.VISIBLE);
				holder.user_img.setImageResource(R.drawable.review_photo);
			}

			
			// At click time the listener reads the position back from the tag and finds page and
			// index the same way as above.
			holder.btn.setTag(position);
			holder.btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Integer index = (Integer) v.getTag();

					final String cin_id;

					JSONArray page_items;
					try {
						// 해당 페이지
						page_items = checkin_list.get(index / row_cnt);
						cin_id = page_items.getJSONObject(index % row_cnt)
								.getString("_id");
					} catch (JSONException e) {
						return;
					}

					// "0" selects the check-in report endpoint in NetworkReport. The second value
					// is the check-in id.
					final String[] params = { "0", cin_id };

					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setTitle(R.string.alert_report_checkin)
							.setMessage(R.string.alert_report_checkin_des)
							.setCancelable(false)
							.setPositiveButton("신고",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											// The report request is sent only after the user
											// confirms.
											new NetworkReport().execute(params);
										}
									})
							.setNegativeButton("취소",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();

				}

			});
		} else {
			// Trailing "load more" row: hide all content
			holder.user_name.setVisibility(View.GONE);
			holder.date.setVisibility(View.GONE);
			holder.content.setVisibility(View.GONE);
			holder.rating.setVisibility(View.GONE);
			holder.checkin_img.setVisibility(View.GONE);
			holder.user_img.setVisibility(View.GONE);
			holder.btn.setVisibility(View.GONE);
			holder.c_progress.setVisibility(View.GONE);
		}

		return convertView;
	}


	@Override
	public int getCount() {
		// E.g. with row_cnt 10: offset 0 gives 0, offset 15 gives 15, and offset 20 gives 21, the
		// extra one being the trailing row.
		return (offset == 0) ? 0 : ((offset % row_cnt != 0) ? offset
				: offset + 1);
	}

	@Override
	public Object getItem(int i) {
		// Returns null when the page has no JSON object at that index.
		JSONObject item = null;

		try {
			JSONArray page_items = checkin_list.get(i / row_cnt);
			item = page_items.getJSONObject(i % row_cnt);
		} catch (JSONException e) {
		}

		return item;
	}


	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Posts a report form in the background. Type 0 reports a check-in by cin_id. Any other type
	 * reports a company detail by c_id and needs the text in params[2]. reportCheckin returns 0 on
	 * success, the server's positive err code, or 100 on any exception.
	 */
	private class NetworkReport extends AsyncTask<String, String, Integer> {
		private int type;
		private String id;
		private String content;

		@Override
		protected Integer doInBackground(String... params) {
			type = Integer.parseInt(params[0]);

			id = params[1];
			if (type == 1) {
				content = params[2];
			}

			return reportCheckin();
		}

		@Override
		protected void onPostExecute(Integer res) {
			// A toast appears only for a positive server code other than 100, e.g. err 3. Success
			// and exceptions stay silent.
			if (res != 100) {
				if (res > 0) {
					Toast toast = Toast.makeText(context,
							"네트워크 문제로 실패했습니다. 잠시후 다시 시도하세요.", Toast.LENGTH_SHORT);
					toast.show();

				}
			}
		}

		@Override
		protected void onPreExecute() {
		}

		private Integer reportCheckin() {
			try {
				HttpClient httpClient = CustomHttpClient.getDefaultHttpClient();
				// A connection that takes longer than 10 seconds ends up as the exception result
				// 100.
				HttpConnectionParams.setConnectionTimeout(
						httpClient.getParams(), 10000);
				PreferencesManager pm = new PreferencesManager(context);
				HttpPost httpRequest;
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				if (type == 0) {
					httpRequest = new HttpPost(ILocalSingleton.svr_url
							+ "/api/set_report_checkin.php");
					// The reporter is identified by the email stored in PreferencesManager.
					nameValuePairs.add(new BasicNameValuePair("u_id", pm
							.getEmail()));
					nameValuePairs.add(new BasicNameValuePair("cin_id", id));

				} else {
					httpRequest = new HttpPost(ILocalSingleton.svr_url
							+ "/api/set_report_company_detail.php");
					nameValuePairs.add(new BasicNameValuePair("u_id", pm
							.getEmail()));
					nameValuePairs.add(new BasicNameValuePair("c_id", id));
					nameValuePairs
							.add(new BasicNameValuePair("content", content));
				}

				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(
						nameValuePairs, HTTP.UTF_8);
				httpRequest.setEntity(entityRequest);

				// Execute HTTP Post Request
				HttpResponse response = httpClient.execute(httpRequest);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(),
								"UTF-8"), 8);

				StringBuilder sb = new StringBuilder();
				String line = null;

				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}

				// The whole body is parsed as one JSON object. A missing err key throws and gives
				// 100.
				JSONObject jObject = new JSONObject(sb.toString());

				if (jObject.getInt("err") > 0) {
					return jObject.getInt("err");
				}

			} catch (Exception e) {
				return 100;
			}

			return 0;
		}
	}
}
