/*
 * Lets the user view and edit a server-stored profile: nickname, sex, age, status text and
 * picture. onCreate fills an age spinner with 10 to 99, mirrors the choice into a text label,
 * wires the buttons and starts NetworkFind. NetworkFind posts the stored email, fills the form
 * from the JSON reply and, when an img_id is present, starts HttpNetworkImage to download the
 * picture, rotate it per EXIF and show it. The save button runs NetworkProfile, which copies the
 * form on the UI thread and posts it as multipart data with any bitmap in ILocalSingleton's
 * user_img. That shared bitmap ties the tasks and onResume together: a download stores it, a save
 * uploads it, and a successful save clears it.
 */
package com.solberio.allilocal.tab5;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.common.CommonUtil;
import com.solberio.allilocal.manager.CustomHttpClient;
import com.solberio.allilocal.manager.PreferencesManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class Profile extends Activity {

	private EditText edit_nick, edit_content;
	private TextView edit_age;
	private Spinner ageSpinner;
	private PreferencesManager pm;
	/**
	 * Progress dialog used only by NetworkProfile; NetworkFind declares its own field with the
	 * same name.
	 */
	private ProgressDialog dialog;
	private ImageView img_view;
	private RadioGroup radio_sex;
	/**
	 * Blocks a second NetworkProfile while one is running; it is set in the save handler and
	 * cleared in every branch of NetworkProfile.onPostExecute.
	 */
	private boolean saveLock = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View layout = LayoutInflater.from(this).inflate(R.layout.profile, null);		
		setContentView(layout);
		pm = new PreferencesManager(this);
		
		img_view = (ImageView) findViewById(R.id.profile_img);
		radio_sex = (RadioGroup)findViewById(R.id.radioGroup1);
		edit_nick = (EditText)findViewById(R.id.edit_nick);
		edit_age = (TextView)findViewById(R.id.edit_age);
		edit_content = (EditText)findViewById(R.id.edit_content);

		// A spinner index equals the age minus 10, and NetworkFind relies on this when it restores
		// a saved age; for example, index 0 is "10" and index 89 is "99".
		ArrayList<String> AgeList = new ArrayList<String>();

		for(int intLoop = 10; intLoop < 100; intLoop++) {
			AgeList.add(String.valueOf(intLoop));
		}	

		ageSpinner = (Spinner) findViewById(R.id.edit_age_spinner);
		ArrayAdapter<String> adspin = new ArrayAdapter<String>(
				getApplicationContext(),
				android.R.layout.simple_spinner_dropdown_item, AgeList);

		ageSpinner.setAdapter(adspin);
		
		ageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The label shows the chosen age with the "세" suffix; NetworkProfile strips that
				// suffix again before sending.
				edit_age.setText(parent.getSelectedItem() + "세");		
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		// Tapping the age label opens the spinner's dropdown, so the label works as the visible
		// control.
		OnClickListener clickSpinner = new OnClickListener() {
		    public void onClick(View v) {
		    	ageSpinner.performClick();
		    }
		};

		edit_age.setOnClickListener(clickSpinner);		
		
		Button btn_next = (Button)findViewById(R.id.next);
		
		final RadioButton man = (RadioButton)findViewById(R.id.radio_man);
		final RadioButton woman = (RadioButton)findViewById(R.id.radio_woman);
		
		View btn_left = findViewById(R.id.common_left_button);
		
		
		btn_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		btn_next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requiring a checked sex here means NetworkProfile.onPreExecute always finds a
				// checked radio button.
				if(!man.isChecked() && !woman.isChecked()){
					Toast.makeText(getApplicationContext(), "성별을 고르세요.", Toast.LENGTH_SHORT).show();										
				}
				else {
					if(!saveLock){
						saveLock = true;
						new NetworkProfile().execute("SetProfile");						
					}
					else{
						Toast.makeText(Profile.this, "프로필 저장 중입니다.", Toast.LENGTH_SHORT).show();	
					}
				}
			}
		});

		findViewById(R.id.profile_img_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Profile.this, ProfilePictureMgmt.class);				
				startActivity(i);			
			}
		});
		
		// The form is filled asynchronously, only when the server's reply arrives.
		new NetworkFind().execute("GetProfile");
	}

	/**
	 * Shows the bitmap held by the singleton, if any; when none is held, the image view is left as
	 * it was.
	 */
	private void initProfile() {
		Bitmap bmp = ILocalSingleton.getInstance().user_img;
		
		if(bmp != null){
			img_view.setScaleType(ScaleType.CENTER_CROP);				
			img_view.setImageBitmap(bmp);			
		}
	}
	
	@Override
	protected void onResume() {		
		super.onResume();		
		// Runs on every return to the foreground, so the picture view follows whatever bitmap the
		// singleton holds at that moment.
		initProfile();
	}
	private class NetworkProfile extends AsyncTask<String, String, Integer> {

		/**
		 * Copy of the form taken in onPreExecute on the UI thread, because doInBackground must not
		 * read views.
		 */
		private String id_email, nick, sex, age, content;
		private String err_msg = "서버측 오류로 인해 작업이 중단되었습니다.";

		@Override
		protected Integer doInBackground(String... params) {

			return set();

		}

		@Override
		protected void onPostExecute(Integer result) {
			dialog.cancel();
			dialog = null;

			// set() returns 100 for any exception, the server's positive "err" value, or 0 on
			// success. The code 3 is reported as a duplicate nickname, and any other positive code
			// gets the generic message.
			if (result == 100) {
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_LONG);
				toast.show();
				saveLock = false;
			}

			else if(result == 3) {
				Toast toast = Toast.makeText(getApplicationContext(), "중복된 닉네임이 존재합니다.", Toast.LENGTH_LONG);
				toast.show();
				saveLock = false;
			}

			else if (result > 0) {
				Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_LONG);
				toast.show();
				saveLock = false;
			}
			else {
				if(result == 0){
					Toast toast = Toast.makeText(getApplicationContext(), "프로필이 저장되었습니다.", Toast.LENGTH_LONG);
					toast.show();
					// Clearing the shared bitmap after a successful save means the next save sends
					// no picture unless a new bitmap is stored first.
					ILocalSingleton.getInstance().user_img = null;
				}
				
				if(pm!=null){
					pm = new PreferencesManager(Profile.this);
				}
				// Keeps the submitted nickname in local preferences.
				pm.setNickName(nick);
				
				saveLock = false;
			}
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(Tab5.group, "", "프로필을 저장합니다. 잠시만 기다리세요...", true);
			id_email = pm.getEmail();
			// Reading the checked id is valid because the click handler only starts this task when
			// one of the two buttons is checked. The value is "male" when the button's label
			// equals R.string.t_man, and "female" otherwise.
			final RadioButton selsex = (RadioButton)findViewById(radio_sex.getCheckedRadioButtonId());
			
			if(selsex.getText().toString().equals(getResources().getString(R.string.t_man))){
				sex = "male";
			}
			else
				sex = "female";
			
			nick = "" + edit_nick.getText().toString().trim();
			// Removes the label's suffix; for example, "25세" becomes "25".
			age = "" + CommonUtil.REPLACE(edit_age.getText().toString(),"세","").trim();
			content = edit_content.getText().toString().trim();
		}

		private Integer set() {

			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				// Connection timeout in milliseconds, so 10 seconds.
				http_client.getParams().setParameter("http.connection.timeout", 10000);
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url + "/api/set_user_profile.php");				

				// The text parts are encoded in the platform default charset, while the reply is
				// decoded as UTF-8.
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				reqEntity.addPart("u_id", new StringBody(id_email, Charset.defaultCharset()));
				reqEntity.addPart("nickname", new StringBody(nick, Charset.defaultCharset()));
				reqEntity.addPart("content", new StringBody(content, Charset.defaultCharset()));
				reqEntity.addPart("sex", new StringBody(sex, Charset.defaultCharset()));
				reqEntity.addPart("age", new StringBody(age, Charset.defaultCharset()));
				// The picture is re-encoded as JPEG at quality 50 and sent as "uploaded_image"
				// only when the singleton holds a bitmap.
				if(ILocalSingleton.getInstance().user_img != null){
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					ILocalSingleton.getInstance().user_img.compress(CompressFormat.JPEG, 50, bos);				
					byte[] data = bos.toByteArray();							
					ByteArrayBody bab = new ByteArrayBody(data, "ilocal_img.jpeg");	
					reqEntity.addPart("uploaded_image", bab);
				}

				http_post.setEntity(reqEntity);

				HttpResponse response = http_client.execute(http_post);
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();
				String line = null;
				
				// Collects the reply line by line, adding a newline after each line, until
				// readLine returns null at the end of the stream.
				do {
					line = reader.readLine();
					if(line == null)
						break;
					else
						builder.append(line).append("\n");
				} while (true);

				JSONObject jObject = new JSONObject(builder.toString());
				// Only a positive "err" is returned as a failure; zero or negative falls through
				// to 0. A missing "err" key or a reply that isn't JSON throws, which becomes 100.
				if (jObject.getInt("err") > 0) {
					return jObject.getInt("err");
				}

			} catch (Exception e) {
				return 100;
			}

			return 0;
		}

	}

	private class NetworkFind extends AsyncTask<String, String, Integer> {

		/**
		 * Empty defaults mean that fields missing from the reply leave the form blank instead of
		 * showing null.
		 */
		private String nick = "", content = "", sex = "", age = "";
		private String err_msg = "네트워크 오류 발생하여 작업을 중단했습니다.";
		private ProgressDialog dialog;

		@Override
		protected Integer doInBackground(String... params) {
			return find();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// This is the task's own dialog, not the activity field that NetworkProfile uses.
			dialog.cancel();

			if (result == 100) {
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_LONG);
				toast.show();
			}

			else if (result > 0) {
				Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_LONG);
				toast.show();
			}

			else if (result == 0) {
				edit_nick.setText(nick);
				edit_age.setText(age +"세");
				// Converts the age to a spinner index. For example, 25 gives index 15, while
				// out-of-range results such as 5 (giving -5) or 105 (giving 95) fall back to index
				// 15, which shows age 25.
				int intAge = CommonUtil.NullToZero(age) - 10;
				if(intAge < 0 || intAge > 89){
					intAge = 15;
				}				
				ageSpinner.setSelection(intAge);
				edit_content.setText(content);
				
				// A sex value other than male or female leaves the radio group as it was.
				if(sex.equalsIgnoreCase("female")){
					radio_sex.check(R.id.radio_woman);
				}
				else if(sex.equalsIgnoreCase("male")){
					radio_sex.check(R.id.radio_man);					
				}
			}
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(Tab5.group, "", "프로필을 가져오고 있습니다. 잠시만 기다리세요...", true);
		}

		private Integer find() {
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				http_client.getParams().setParameter("http.connection.timeout", 10000);
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url + "/api/get_user_profile.php");				
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				name_value.add(new BasicNameValuePair("u_id", pm.getEmail()));

				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
				http_post.setEntity(entityRequest);
				HttpResponse response = http_client.execute(http_post);				

				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);

				StringBuilder builder = new StringBuilder();
				String line = null;

				do {
					line = reader.readLine();
					if (line == null)
						break;
					else
						builder.append(line).append("\n");
				} while (true);

				JSONObject jObject = new JSONObject(builder.toString());
				// A server-supplied errMsg replaces the default message shown in onPostExecute for
				// positive error codes.
				if (!jObject.isNull("errMsg")) {
					err_msg = jObject.getString("errMsg");
				}

				if (jObject.getInt("err") > 0) {					
					return jObject.getInt("err");
				}
				// Each field of "ret" is read only when both "ret" and that field are present and
				// non-null.
				if (!jObject.isNull("ret") && !jObject.getJSONObject("ret").isNull("sex") ) {
					sex = jObject.getJSONObject("ret").getString("sex");						
				}
				
				if (!jObject.isNull("ret") && !jObject.getJSONObject("ret").isNull("nickname") ) {
					nick = jObject.getJSONObject("ret").getString("nickname");						
				}

				if (!jObject.isNull("ret") && !jObject.getJSONObject("ret").isNull("age") ) {
					age = "" + jObject.getJSONObject("ret").getInt("age");						
				}
				
				if (!jObject.isNull("ret") && !jObject.getJSONObject("ret").isNull("my_stat")) {
					content = jObject.getJSONObject("ret").getString("my_stat");
				}
				if (!jObject.isNull("ret") && !jObject.getJSONObject("ret").isNull("img_id")) {
					// The picture download runs as a separate task, and its success or failure
					// does not change this method's result.
					new HttpNetworkImage().execute(jObject.getJSONObject("ret").getString("img_id"));
				}
				
			} catch (Exception e) {
				return 100;
			}

			return 0;
		}
	}
	
	private class HttpNetworkImage extends AsyncTask<String, String, Boolean> {

		
		private Bitmap img_bitmap;
		private String img_id;

		@Override
		protected Boolean doInBackground(String... params) {

			img_id = params[0];

			return httpImageGet(img_id);
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (result == false) {
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_SHORT);;
				toast.show();	
			}
			else{
				if(img_bitmap != null){
					
					// Storing the bitmap in the singleton lets onResume redisplay it and lets the
					// next save upload it.
					ILocalSingleton.getInstance().user_img = img_bitmap;
					
					img_view.setScaleType(ScaleType.CENTER_CROP);
					img_view.setImageBitmap(img_bitmap);
				}
			}

		}

		@Override
		protected void onPreExecute() {

		}

		/**
		 * Returns false only when an IOException or MalformedURLException is thrown. It returns
		 * true even if decoding yields null, a case onPostExecute then ignores.
		 */
		private Boolean httpImageGet(final String img_id) {

			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();				
				HttpGet http_get = new HttpGet(ILocalSingleton.u_img_url+"?type=n&img_id=" + img_id);				
				HttpResponse response = http_client.execute(http_get);
				HttpEntity entityResponse = response.getEntity();

				final InputStream ist = entityResponse.getContent();

				// the picture is kept in a file, where ExifInterface reads its orientation
				File picture = new File(getCacheDir(), "profile_image");
				FileOutputStream out = new FileOutputStream(picture);
				// The body is written out with writeTo, so ist itself is never read; it is only
				// closed at the end.
				entityResponse.writeTo(out);
				out.close();
				img_bitmap = BitmapFactory.decodeFile(picture.getPath());	

				ExifInterface exif = new ExifInterface(picture.getPath());
				// The default -1 marks a missing orientation tag.
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				int rotate = 0;

				Log.i(getPackageName(), "orientation >> " + orientation);

				if(orientation != -1){
					switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotate = 270;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotate = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotate = 90;
						break;
					}
				}

				// ORIENTATION_NORMAL and any value not matched above leave rotate at 0, and
				// GetRotatedBitmap returns a bitmap with 0 degrees unchanged.
				if(orientation > 0){
					img_bitmap = GetRotatedBitmap(img_bitmap, rotate);
				}

				ist.close();
	
			} catch (MalformedURLException e) {
				return false;
			} catch (IOException e) {				
				return false;
			}

			return true;
		}
		
		/**
		 * Rotates by the given degrees through Bitmap.createBitmap with a matrix, and recycles the
		 * input when a different bitmap comes back. A rotation of 0 or a null bitmap returns the
		 * input as is. An OutOfMemoryError returns null, after which onPostExecute shows nothing.
		 */
		public Bitmap GetRotatedBitmap(Bitmap bitmap, int degrees)  
		{ 			
			if ( (degrees != 0) && ( bitmap  != null) )  {  

				Matrix m = new Matrix();  
				m.setRotate(degrees, (float) bitmap.getWidth(), (float) bitmap.getHeight());

				try{ 
					Bitmap b2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);  
					if (bitmap != b2) {  
						bitmap.recycle();  
						bitmap = b2;  
					}  
				}  
				catch (OutOfMemoryError ex) {  
					bitmap = null;			
					ex.printStackTrace();			         
				}  
			}  
			return bitmap;  
		}  
	}
	

}
