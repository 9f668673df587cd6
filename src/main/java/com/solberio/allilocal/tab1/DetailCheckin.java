/*
 * Lets the user write a review of the company held in ILocalSingleton.checkin_company, with text,
 * a star rating and an optional photo taken from the shared bitmap ILocalSingleton.bmp. onCreate
 * routes every button to one listener, and onResume shows or hides the photo preview from that
 * bitmap. Submitting checks the company, the text, the rating and the login, in that order, then
 * NetworkSetCheckin posts a multipart request off the main thread. The task returns 0 on success,
 * 100 when an exception is caught, or the server's positive err code. On success an OK dialog sets
 * RESULT_OK and finishes the screen.
 */
package com.solberio.allilocal.tab1;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.CustomHttpClient;
import com.solberio.allilocal.manager.PreferencesManager;
import com.solberio.allilocal.tab3.PictureMgmt;
import com.solberio.allilocal.user.Login;
import com.solberio.allilocal.view.BlueToothDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONObject;

public class DetailCheckin extends Activity {

	public static int index = 1316129;
	/**
	 * Holds the rating doubled; it is set only just before the upload starts.
	 */
	private int score;
	/**
	 * Sent as the is_id_public part; as an int field it starts at 0.
	 */
	private int is_id_public;
	/**
	 * Trimmed review text; the background task reads it when it builds the request.
	 */
	private String content = "";
	/**
	 * Title text; it stays empty when no company was selected at creation time.
	 */
	private String c_name = "";
	private TextView select_company;

	private ImageView add_img;
	private RelativeLayout imgLayout;

	private PreferencesManager pm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkin);
		pm = new PreferencesManager(this);
		// checkin_company may be null here; the title is then blank, and submitting only shows a
		// toast.
		if (ILocalSingleton.getInstance().checkin_company != null)
			c_name = ILocalSingleton.getInstance().checkin_company.c_name;
		imgLayout = (RelativeLayout) findViewById(R.id.checkin_img_layout);
		// The preview stays hidden until onResume finds a bitmap.
		imgLayout.setVisibility(View.GONE);
		imgLayout.setOnClickListener(clickListener);
		select_company = (TextView) findViewById(R.id.common_title);
		select_company.setText(c_name);
		add_img = (ImageView) findViewById(R.id.add_img);
		// The string resource must hold an integer, or parseInt throws. With a value of 80 the
		// preview box becomes 90 by 90 pixels.
		int size = Integer.parseInt(getResources().getString(
				R.string.add_image_size)) + 10;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size,
				size);
		params.setMargins(5, 5, 5, 5);
		imgLayout.setLayoutParams(params);
		imgLayout.setBackgroundColor(Color.WHITE);

		findViewById(R.id.btn_picture).setOnClickListener(clickListener);
		findViewById(R.id.common_right_button).setOnClickListener(clickListener);
		findViewById(R.id.common_left_button).setOnClickListener(clickListener);
		findViewById(R.id.del_img).setOnClickListener(clickListener);

	}
	
	/**
	 * Reacts to any request code: a RESULT_OK from a started activity is passed on with this
	 * screen's intent, and the screen closes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		  super.onActivityResult(requestCode, resultCode, data);     
		  if(resultCode == Activity.RESULT_OK){
			  Intent intent = getIntent();
				setResult(RESULT_OK, intent);
			  finish();
		  }
	}

	/**
	 * Shared by the four buttons and the preview layout. A click on the preview layout matches no
	 * case and does nothing.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EditText edit_content;
			RatingBar rating_bar;
			Intent i;
			Toast toast;
			switch (v.getId()) {
			case R.id.btn_picture:
				i = new Intent(DetailCheckin.this, PictureMgmt.class);
				startActivity(i);
				break;
			case R.id.common_left_button:
				onBackPressed();
				break;
			case R.id.common_right_button:
				// The checks run in order, so each failure shows only its own toast and stops
				// there.
				if (ILocalSingleton.getInstance().checkin_company == null) {
					toast = Toast.makeText(getApplicationContext(),
							R.string.toast_checkin_company, Toast.LENGTH_SHORT);
					toast.show();
				} else {
					edit_content = (EditText) findViewById(R.id.content);
					rating_bar = (RatingBar) findViewById(R.id.ratingBar1);

					content = edit_content.getText().toString().trim();

					if (content.length() == 0) {
						toast = Toast.makeText(getApplicationContext(),
								R.string.toast_checkin_content,
								Toast.LENGTH_SHORT);
						toast.show();
					} else if (rating_bar.getRating() <= 0) {
						toast = Toast.makeText(getApplicationContext(),
								R.string.toast_checkin_rating,
								Toast.LENGTH_SHORT);
						toast.show();
					} else {
						// A login value of 0 opens the login screen instead of uploading. The
						// typed review stays, and submit must be pressed again.
						if (pm.getLogin() == 0) {
							i = new Intent(DetailCheckin.this, Login.class);
							startActivity(i);
						} else {
							// Half stars count, so 4.0 stars sends 8 and 3.5 stars sends 7.
							score = (int) (rating_bar.getRating() * 2);
							// doInBackground ignores the string argument.
							new NetworkSetCheckin().execute("SetCheckin");
						}
					}
				}
				break;
			case R.id.del_img:
				// Clearing the shared bitmap means the upload omits img1 and onResume keeps the
				// preview hidden.
				ILocalSingleton.getInstance().bmp = null;
				imgLayout.setVisibility(View.GONE);
				break;
			}
		}
	};

	/**
	 * Shows the preview only while a shared bitmap exists. It runs on each resume, so a bitmap set
	 * while another screen was in front appears on return.
	 */
	private void initCheckinView() {
		Bitmap bmp = ILocalSingleton.getInstance().bmp;
		if (bmp != null) {
			add_img.setVisibility(View.VISIBLE);
			add_img.setBackgroundDrawable(new BitmapDrawable(bmp));
			imgLayout.setVisibility(View.VISIBLE);
			imgLayout.setBackgroundColor(Color.WHITE);
		} else {
			imgLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initCheckinView();
	}

	@Override
	public void onBackPressed() {
		// The left title button also ends here, so both ways back report RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	/**
	 * Runs setCheckin on a worker thread between a progress dialog and a result toast or success
	 * dialog.
	 */
	private class NetworkSetCheckin extends AsyncTask<String, String, Integer> {

		private ProgressDialog dialog;
		/**
		 * Generic failure text; a non-null errMsg from the server replaces it before onPostExecute
		 * reads it.
		 */
		private String err_msg = "네트워크에 문제가 있습니다. 잠시 후 다시 시도하세요.";

		@Override
		protected Integer doInBackground(String... params) {
			return setCheckin();
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (dialog != null)
				dialog.dismiss();
			Toast toast;
			// 100 is the code for a caught exception. A server err of 100 therefore also shows the
			// network toast rather than errMsg.
			if (result == 100) {
				toast = Toast.makeText(getApplicationContext(),
						R.string.toast_network_err, Toast.LENGTH_SHORT);
				toast.show();
			} else if (result > 0) {
				toast = Toast.makeText(getApplicationContext(), err_msg,
						Toast.LENGTH_SHORT);
				toast.show();
			} else if (result == 0) {
				// Success clears the photo so it is not sent again with the next review.
				ILocalSingleton.getInstance().bmp = null;
				imgLayout.setVisibility(View.GONE);

				// Reuses the bluetooth popup as a notice: the close button is hidden and the open
				// button becomes the OK button that finishes the screen.
				final Dialog dialog = new BlueToothDialog(DetailCheckin.this);
				View view = getLayoutInflater().inflate(
						R.layout.bluetooth_popup_view, null);
				((TextView) view.findViewById(R.id.bluetooth_popup_text))
						.setText("리뷰가 등록 되었습니다.     ");
				View.OnClickListener clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.bluetooth_popup_open_btn:
							dialog.dismiss();
							// close dialog Activity
							setResult(RESULT_OK);
							finish();
							break;
						}
					}
				};
				Button button = (Button) view
						.findViewById(R.id.bluetooth_popup_close_btn);
				button.setVisibility(View.GONE);
				button = (Button) view.findViewById(R.id.bluetooth_popup_open_btn);
				button.setBackgroundResource(R.drawable.button_bluetooth_view_ok);
				button.setPadding(0, 20, 0, 20);
				button.setText("확인");
				button.setOnClickListener(clickListener);
				dialog.setContentView(view);
				dialog.show();
			}
		}

		@Override
		protected void onPreExecute() {
			// Indeterminate progress dialog; onPostExecute dismisses it before showing any result.
			dialog = ProgressDialog.show(DetailCheckin.this, "",
					"리뷰 등록 중입니다. 잠시만 기다리세요...", true);
		}

		/**
		 * Builds the multipart form from the selected company, the review fields, the stored user
		 * profile and location, and the optional JPEG. It then reads the JSON reply and turns it
		 * into the task's result code.
		 */
		private Integer setCheckin() {
			HttpPost http_post;
			HttpResponse response;
			HttpClient http_client;
			try {
				PreferencesManager pm = new PreferencesManager(
						DetailCheckin.this);
				http_client = CustomHttpClient.getDefaultHttpClient();
				// Only the connection timeout is set, to 10 seconds; the read time is not limited
				// here.
				http_client.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);

				http_post = new HttpPost(ILocalSingleton.svr_url
						+ "/api/set_checkin.php");

				MultipartEntity reqEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);

				ILocalSingleton ilocalSingleton = ILocalSingleton.getInstance();

				// Every text part is encoded with the device's default charset, while the reply is
				// read as UTF-8.
				reqEntity.addPart("type", new StringBody("1", Charset.defaultCharset()));

				reqEntity.addPart("c_id", new StringBody(
						ilocalSingleton.checkin_company.c_id, Charset.defaultCharset()));
				reqEntity.addPart("c_name", new StringBody(
						ilocalSingleton.checkin_company.c_name, Charset.defaultCharset()));
				reqEntity.addPart("c_lat", new StringBody(
						ilocalSingleton.checkin_company.c_lat + "", Charset.defaultCharset()));
				reqEntity.addPart("c_lon", new StringBody(
						ilocalSingleton.checkin_company.c_lon + "", Charset.defaultCharset()));
				
				reqEntity.addPart("category_id", new StringBody(
						ilocalSingleton.checkin_company.c_category_id, Charset.defaultCharset() ));

				reqEntity.addPart("content", new StringBody(content, Charset.defaultCharset()));
				reqEntity.addPart("score", new StringBody("" + score, Charset.defaultCharset()));
				reqEntity.addPart("is_id_public", new StringBody("" + is_id_public, Charset.defaultCharset()));

				reqEntity.addPart("u_id", new StringBody(pm.getEmail(), Charset.defaultCharset()));
				reqEntity.addPart("u_name", new StringBody(pm.getNickName(), Charset.defaultCharset()));

				reqEntity.addPart("face", new StringBody("" + ilocalSingleton.face, Charset.defaultCharset()));
				reqEntity.addPart("twt", new StringBody("" + ilocalSingleton.twt, Charset.defaultCharset()));
				reqEntity.addPart("u_lat", new StringBody(pm.getLat(), Charset.defaultCharset()));
				reqEntity.addPart("u_lon", new StringBody(pm.getLon(), Charset.defaultCharset()));

				// The shared bitmap is sent as JPEG at quality 50 in the img1 part, with a fixed
				// file name.
				if (ILocalSingleton.getInstance().bmp != null) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					ILocalSingleton.getInstance().bmp.compress(Bitmap.CompressFormat.JPEG,
							50, bos);
					byte[] data = bos.toByteArray();
					ByteArrayBody bab = new ByteArrayBody(data,
							"ilocal_img.jpeg");

					reqEntity.addPart("img1", bab);

				}

				http_post.setEntity(reqEntity);
				response = http_client.execute(http_post);

				// Reads the whole body line by line, and the text must parse as a JSON object with
				// an err field.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(),
								"UTF-8"), 8);
				StringBuilder builder = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					builder.append(line).append("\n");
				}
				JSONObject jObject = new JSONObject(builder.toString());
				// An err of 0 or below falls through to return 0. For example, err 3 with an
				// errMsg returns 3, and that message is then shown.
				if (jObject.getInt("err") > 0) {
					if (!jObject.isNull("errMsg")) {
						err_msg = jObject.getString("errMsg");
					}
					return jObject.getInt("err");
				}
			} catch (Exception e) {
				Log.i("errr", "checkin : " + e);
				return 100;
			}
			return 0;
		}

	}
}
