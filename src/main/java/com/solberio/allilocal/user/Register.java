/*
 * Drives a sign-up screen: it reads a nickname, an email, two password fields, a member-kind radio
 * choice and a consent box, checks them locally, and posts them to the server's registration
 * endpoint. Each server call runs in its own AsyncTask. Its doInBackground builds the request and
 * parses a JSON reply with an integer "err" field, mapping it to 0 for success, the server's
 * positive code, or 100 for any exception. Its onPostExecute then cancels a progress dialog and
 * shows a toast or acts on the result. The tasks read the activity's nick_name, email, passwd1,
 * type and addr_1 fields, so the click and focus handlers fill those before calling execute.
 */
package com.solberio.allilocal.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.common.Log;
import com.solberio.allilocal.manager.CustomHttpClient;
import com.solberio.allilocal.manager.PreferencesManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * Activity that owns the form widgets and the field values the nested tasks send; the tasks are
 * inner classes, so they read and write these fields directly.
 */
public class Register extends Activity {
	private EditText edit_nick_name;
	private EditText edit_email;
	private EditText edit_passwd1;
	private EditText edit_passwd2;
	/**
	 * Plain-text copies of the inputs taken at click or focus time; background tasks read these
	 * rather than the widgets, so they hold whatever was last copied in.
	 */
	private String nick_name;
	private String email;
	private String passwd1;
	private String addr_1;
	PreferencesManager pm;
	/**
	 * Member kind sent as "gubun": 0 for the first radio button and 2 for the second; any other
	 * checked id leaves it as it was.
	 */
	private int type;
	private CheckBox agree;
	/**
	 * Progress dialog used only by NetworkRegister; the other tasks declare their own dialog
	 * field, which hides this one.
	 */
	private ProgressDialog dialog;
	/**
	 * Set by the nickname and email checks on the UI thread: true only after a reply with err 0,
	 * false after any failure.
	 */
	private Boolean is_valid_nick_name = false;
	private Boolean is_valid_email = false;

	/**
	 * Counts passing clicks on the next button; reset to 0 in onResume and after a failed
	 * registration.
	 */
	int key;
	
	
	/**
	 * Set true in NetworkRegister.onPreExecute and back to false at the start of its
	 * onPostExecute; both run on the UI thread, so a second click while a registration is in
	 * flight sees true and starts nothing.
	 */
	private boolean mLock = false; // 전송시 중복 처리를 막기 위해 Lock변수 추가 

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences holder from which getAddress reads the stored latitude and longitude.
        pm = new PreferencesManager(Register.this);
        setContentView(R.layout.register);

        key = 0;
        
        type = 0;
        
        String[] ss = {"naver.com","gmail.com","paran.com","daum.net","nate.com"
        				,"hanmail.net","yahoo.co.kr","korea.com","hotmail.com","empal.com"
        				,"dreamwiz.com","freechal.com","cyworld.com","chol.com","empas.com"
        				,"lycos.co.kr","netsgo.com"};

		edit_nick_name = (EditText) findViewById(R.id.edit_nickname);
		edit_email = (EditText) findViewById(R.id.edit_email);
		edit_passwd1 = (EditText) findViewById(R.id.edit_passwd1);
		edit_passwd2 = (EditText) findViewById(R.id.edit_passwd2);
		agree = (CheckBox) findViewById(R.id.check_agree);
		findViewById(R.id.common_left_button).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// Declared final so the anonymous listener below can compare the group it receives against
		// this one.
		final RadioGroup segmentText = (RadioGroup) findViewById(R.id.segment_text);
		final Button next = (Button)findViewById(R.id.next);
		TextView agree1 = (TextView)findViewById(R.id.text_agree1);
		segmentText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(RadioGroup group, int checkedId) {

		        // Only this radio group's changes are mapped; type starts at 0 in onCreate, so an
		        // untouched group registers as the first kind.
		        if (group == segmentText) {
		            switch (checkedId) {
		            case R.id.button_one:
		                type = 0;
		                break;
		            case R.id.button_two:
		                type = 2;
		                break;
		            }
		        }
		    }
		});

		// Copies the trimmed nickname on every focus change, but starts the server duplicate check
		// only when focus leaves and the field is not empty, so tabbing past a blank field sends
		// nothing.
		edit_nick_name.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				nick_name = edit_nick_name.getText().toString().trim();
				if (!hasFocus) {
					if (nick_name.length() != 0)
						new NetworkCheckNickName()
								.execute("CheckNickName");
				}
			}
		});

		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {				
				// Re-reads every field untrimmed at click time, overwriting the trimmed nickname
				// stored by the focus listener.
				passwd1 = edit_passwd1.getText().toString();
				String passwd2 = edit_passwd2.getText().toString();
				
				nick_name = edit_nick_name.getText().toString();
				email = edit_email.getText().toString();

				// Checks run in this order and stop at the first failure, each with its own toast:
				// all four fields filled, nickname at least 2 characters, consent box ticked,
				// email pattern, passwords equal, password length 4 to 16, then password limited
				// to letters, digits or underscore. For example "abc" fails on length and "ab-12"
				// fails on the character pattern, while "ab_12" passes every check.
				if (TextUtils.isEmpty(email) || TextUtils.isEmpty(nick_name) 
						|| TextUtils.isEmpty(passwd1) || TextUtils.isEmpty(passwd2)) {
					Toast.makeText(getApplicationContext(), R.string.toast_register1,
							Toast.LENGTH_SHORT).show();
				} else if(nick_name.length() < 2) {
					Toast.makeText(getApplicationContext(), R.string.toast_register8,
							Toast.LENGTH_SHORT).show();
				} else if (!agree.isChecked()) {
					Toast.makeText(getApplicationContext(), R.string.toast_register7,
							Toast.LENGTH_SHORT).show();
				} else if(!checkEmail(email)) {
					Toast.makeText(getApplicationContext(), R.string.toast_register6,
							Toast.LENGTH_SHORT).show();
					// Moving focus back to the email field puts the cursor where the correction is
					// needed.
					edit_email.requestFocus();
				}  else if (passwd1.compareTo(passwd2) != 0) {
					Toast.makeText(getApplicationContext(), R.string.toast_register2,
							Toast.LENGTH_SHORT).show();
				} else if (passwd1.length() < 4 || passwd1.length() > 16) {
					Toast.makeText(getApplicationContext(), R.string.toast_register4,
							Toast.LENGTH_SHORT).show();
				} else if (!Pattern.matches("[a-zA-Z_0-9]+", passwd1)) {
					Toast.makeText(getApplicationContext(), R.string.toast_register3,
							Toast.LENGTH_SHORT).show();
				} else {
					// The address is sent empty; the task posts addr_1 as the "addr" value.
					addr_1 = "";
					key++;
					if(key > 0 && !mLock) {
						new NetworkRegister().execute("Register");
					}
				}
			}
		});
		
		// Underlines the consent label; the click listener below, not a link, fetches and shows
		// the terms.
		agree1.setText(Html.fromHtml("<u>이용약관 및 개인정보취급정책 동의</u>"));
		agree1.setMovementMethod(LinkMovementMethod.getInstance());
		agree1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new NetworkAgreeLoc().execute("get");
			}
		});
		
	}

	/**
	 * True when the string is longer than 10 characters and begins with "01": "01012345678" (11
	 * characters) passes, "0101234567" (10 characters) does not. A null argument throws inside the
	 * try and is turned into false.
	 */
	public boolean checkPhone(String phone) {
		boolean returnValue = false;
		try {
			if (phone.length() > 10 && phone.substring(0, 2).equals("01")) {
				returnValue = true;
			}
		} catch (Exception e) {
			returnValue = false;
		}
		return returnValue;
	}
	
	public boolean checkEmail(String emailstring) {
		Pattern emailPattern = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
		Matcher emailMatcher = emailPattern.matcher(emailstring);
		return emailMatcher.matches();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resetting here makes the counter start fresh each time the screen comes back to the
		// front.
		key = 0;
	}
	
	/**
	 * Reverse-geocodes the position saved in preferences into one line of text. It asks for at
	 * most one result and joins that result's address lines, each followed by a space. An empty
	 * result list gives an empty string; a parse failure of the stored values or a geocoder error
	 * gives null.
	 */
	private String getAddress() {
		Double lat;
		Double lon;
		StringBuffer sb = new StringBuffer();
		
		Geocoder geocoder = new Geocoder(Register.this, Locale.getDefault());
		String address = null;
		try {
			lat = Double.parseDouble(pm.getLat());
			lon = Double.parseDouble(pm.getLon());
			List<Address> addr = geocoder.getFromLocation(lat, lon, 1);
			
			for(Address it: addr) {
				// getMaxAddressLineIndex is the last valid index, so the loop runs up to and
				// including it.
				for(int i = 0; i <= it.getMaxAddressLineIndex(); i++) {
					sb.append(it.getAddressLine(i));
					sb.append(" ");
				}
			}
			address = sb.toString();
		} catch (Exception e) {
			address = null;
		}

		return address;
	}
	
	/**
	 * Duplicate-nickname check started from the focus listener; the reply's errMsg is kept for the
	 * toast.
	 */
	private class NetworkCheckNickName extends AsyncTask<String, String, Integer> {
		private ProgressDialog dialog;
		private String errMsg;

		@Override
		protected Integer doInBackground(String... arg0) {
			return checkValidation();
		}

		@Override
		protected void onPostExecute(Integer result) {
			dialog.cancel();
			// 100 is this task's own marker for an exception and is checked first; 3 gets its own
			// message and refocuses the field, so it must stay ahead of the general positive
			// branch.
			if (result == 100) {
				is_valid_nick_name = false;
				Toast toast = Toast.makeText(getApplicationContext(),
						R.string.toast_network_err, Toast.LENGTH_LONG);
				toast.show();
			} else if(result == 3) {
				is_valid_nick_name = false;
				Toast toast = Toast.makeText(getApplicationContext(),
						R.string.toast_register5, Toast.LENGTH_LONG);
				toast.show();
				edit_nick_name.requestFocus();
			}else if (result > 0) {
				is_valid_nick_name = false;
				Toast toast;
				// Falls back to a fixed server-error text when the reply gave no message or an
				// empty one.
				if(errMsg != null && !errMsg.equals(""))
					toast = Toast.makeText(getApplicationContext(),
							errMsg, Toast.LENGTH_LONG);
				else
					toast = Toast.makeText(getApplicationContext(),
							"서버측 오류로 인해 작업이 중단 되었습니다.", Toast.LENGTH_LONG);
				toast.show();
			} else if (result == 0) {
				is_valid_nick_name = true;
			}
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog
					.show(Register.this, "",
							"닉네임 중복 체크 중입니다. 잠시만 기다리세요...",
							true);
		}

		/**
		 * Posts the nickname as "nick_nm", reads the whole body line by line into one string and
		 * parses it as JSON. A positive "err" is returned and errMsg is stored; any other value
		 * returns 0. Network errors, timeouts, a body that is not JSON, or a missing "err" or
		 * "errMsg" key all end in the catch and yield 100.
		 */
		private Integer checkValidation() {
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				/* Connection timeout of 10 seconds */
				http_client.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url
						+ "/api/verify_nicknm.php");

				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				name_value.add(new BasicNameValuePair("nick_nm", nick_name));

				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(
						name_value, HTTP.UTF_8);

				http_post.setEntity(entityRequest);
				HttpResponse response = http_client.execute(http_post);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity()
								.getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();

				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line).append("\n");
				}
				JSONObject jObject = new JSONObject(builder.toString());
				Log.i(getPackageName(),"jObject  >> " + jObject.toString());
				if (jObject.getInt("err") > 0) {
					errMsg = jObject.getString("errMsg");
					return jObject.getInt("err");
				}
				return 0;
			} catch (Exception e) {
				return 100;
			}
		}
	}

	/**
	 * Same flow as the nickname check, against the user-id endpoint with the email sent as "u_id";
	 * code 3 refocuses the email field.
	 */
	private class NetworkCheckEmail extends AsyncTask<String, String, Integer> {
		private ProgressDialog dialog;

		@Override
		protected Integer doInBackground(String... arg0) {
			return checkValidation();
		}

		@Override
		protected void onPostExecute(Integer result) {
			dialog.cancel();
			if (result == 100) {
				is_valid_email = false;
				Toast toast = Toast.makeText(getApplicationContext(),
						R.string.toast_network_err, Toast.LENGTH_LONG);
				toast.show();
			} else if(result == 3) {
				is_valid_email = false;
				Toast toast = Toast.makeText(getApplicationContext(),
						R.string.toast_register6, Toast.LENGTH_LONG);
				toast.show();
				edit_email.requestFocus();
			} else if (result > 0) {
				is_valid_email = false;
				Toast toast = Toast.makeText(getApplicationContext(),
						"에러있다.", Toast.LENGTH_LONG);
				toast.show();
			} else if (result == 0) {
				is_valid_email = true;
			}
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog
					.show(Register.this, "",
							"이메일 중복 체크 중입니다. 잠시만 기다리세요...",
							true);
		}

		private Integer checkValidation() {
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				/* Connection timeout of 10 seconds */
				http_client.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url
						+ "/api/verify_uid.php");

				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				name_value.add(new BasicNameValuePair("u_id", email));

				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(
						name_value, HTTP.UTF_8);

				http_post.setEntity(entityRequest);
				HttpResponse response = http_client.execute(http_post);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity()
								.getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();

				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line).append("\n");
				}
				JSONObject jObject = new JSONObject(builder.toString());
				if (jObject.getInt("err") > 0) {
					return jObject.getInt("err");
				}
				return 0;
			} catch (Exception e) {
				return 100;
			}
		}
	}

	/**
	 * Sends the registration; err_msg starts as a generic server-problem text and is replaced only
	 * when the reply carries a non-null errMsg.
	 */
	private class NetworkRegister extends AsyncTask<String, String, Integer> {
		private String err_msg = "서버에 문제가 있습니다.";

		@Override
		protected Integer doInBackground(String... arg0) {
			return register();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Released before the result is examined, so the user can press next again after a
			// failure.
			mLock = false;
			if (result == 100) {
				dialog.cancel();
				Toast toast = Toast.makeText(getApplicationContext(),
						R.string.toast_network_err, Toast.LENGTH_LONG);
				toast.show();
				// Resetting the counter on failure mirrors onResume, so the next attempt starts
				// from zero.
				key = 0;
			} else if (result > 0) {
				dialog.cancel();
				Toast toast = Toast.makeText(getApplicationContext(),
						err_msg, Toast.LENGTH_LONG);
				toast.show();
				key = 0;
			} else if (result == 0) {
				dialog.cancel();
				Toast toast = Toast.makeText(getApplicationContext(),
						R.string.toast_register, Toast.LENGTH_SHORT);
				toast.show();
				
				// Hands the registered id and nickname to the next screen; finish removes this one
				// so that back does not return to a completed form.
				Intent i = new Intent(Register.this, RecomNickname.class);
				Bundle next_bundle = new Bundle();
				next_bundle.putString("u_id", email);
				next_bundle.putString("nick_name", nick_name);
				i.putExtras(next_bundle);
				startActivity(i);
				
				finish();
			}
		}

		@Override
		protected void onPreExecute() {
			// Locked on the UI thread before the dialog appears and before doInBackground can run.
			mLock = true;
			dialog = ProgressDialog
					.show(Register.this, "",
							"회원 가입 중입니다. 잠시만 기다리세요...",
							true);
		}

		/**
		 * Posts the nickname, the email as "u_id", the password, the member kind, the address, the
		 * device uuid from the singleton and the fixed os value "1", all form-encoded as UTF-8.
		 * The reply is handled as in the checks: a positive err is returned as is, 0 means
		 * success, and any exception prints its stack trace and yields 100.
		 */
		private Integer register() {
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				/* Connection timeout of 10 seconds */
				http_client.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url
						+ "/api/register_user.php");

				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				name_value.add(new BasicNameValuePair("nick_nm", nick_name));
				name_value.add(new BasicNameValuePair("u_id", email));
				name_value.add(new BasicNameValuePair("pwd", passwd1));
				// type + "" turns the int into its decimal text, so 2 becomes "2".
				name_value.add(new BasicNameValuePair("gubun", type + ""));
				name_value.add(new BasicNameValuePair("addr", addr_1));
				name_value.add(new BasicNameValuePair("uuid", ILocalSingleton
						.getInstance().uuid));
				name_value.add(new BasicNameValuePair("os", "1"));

				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(
						name_value, HTTP.UTF_8);

				http_post.setEntity(entityRequest);
				HttpResponse response = http_client.execute(http_post);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity()
								.getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();

				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line).append("\n");
				}
				
				Log.i(getPackageName(), "builder >> " + builder.toString());
				JSONObject jObject = new JSONObject(builder.toString());
				if (jObject.getInt("err") > 0) {
					// isNull is true both for a missing key and for a JSON null, so either case
					// keeps the default message.
					if (!jObject.isNull("errMsg")) {
						err_msg = jObject.getString("errMsg");
					}
					return jObject.getInt("err");
				}
				return 0;
			} catch (Exception e) {
				e.printStackTrace();
				return 100;
			}
		}
	}
	
	/**
	 * Fetches the terms text with a GET and shows it in an alert titled with alert_agree2_title.
	 */
	private class NetworkAgreePri extends AsyncTask<String, String, Integer> {
		private String agreement;
		private ProgressDialog dialog;

		@Override
		protected Integer doInBackground(String... arg0) {
			return getAgreement();
		}

		@Override
		protected void onPostExecute(Integer result) {
			dialog.cancel();
			if (result == 100) {
				Toast toast = Toast.makeText(getApplicationContext(),
						R.string.toast_network_err, Toast.LENGTH_LONG);
				toast.show();
			} else if (result > 0) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"에러있다.", Toast.LENGTH_LONG);
				toast.show();
			} else if(result == 0) {
				// The alert is non-cancelable, so the text can be closed only through the confirm
				// button.
				AlertDialog.Builder builder = new AlertDialog.Builder(Register.this);
				builder.setTitle(R.string.alert_agree2_title).setMessage(agreement)
					.setCancelable(false).setPositiveButton("확인",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();						
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog
					.show(Register.this, "",
							"약관을 가져오고 있습니다. 잠시만 기다리세요...",
							true);
		}
		
		/**
		 * A positive err returns before "txt" is read, so agreement stays null on that path.
		 * Success needs an err that is not positive and a "txt" key; anything else yields 100.
		 */
		private Integer getAgreement() {
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				/* Connection timeout of 10 seconds */
				http_client.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				HttpGet http_get = new HttpGet(ILocalSingleton.svr_url + "/api/agree_pri.php");
				HttpResponse response = http_client.execute(http_get);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity()
								.getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();
				
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line).append("\n");
				}
				JSONObject jObject = new JSONObject(builder.toString());
				
				if(jObject.getInt("err") > 0)
					return jObject.getInt("err");
				
				agreement = jObject.getString("txt");				
				return 0;
			} catch (Exception e) {
				return 100;
			}
		}
	}
	
	/**
	 * Started by tapping the underlined consent label; shows the fetched text under
	 * alert_agree1_title.
	 */
	private class NetworkAgreeLoc extends AsyncTask<String, String, Integer> {
		private String agreement;
		private ProgressDialog dialog;
	
		@Override
		protected Integer doInBackground(String... params) {
			return getAgreement();
		}
	
		@Override
		protected void onPostExecute(Integer result) {
			dialog.cancel();
			if (result == 100) {
				Toast toast = Toast.makeText(getApplicationContext(),
						R.string.toast_network_err, Toast.LENGTH_LONG);
				toast.show();
			} else if (result > 0) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"에러있다.", Toast.LENGTH_LONG);
				toast.show();
			} else if(result == 0) {
				// The dialog is built only on result 0, when agreement has been set from "txt".
				AlertDialog.Builder builder = new AlertDialog.Builder(Register.this);
				builder.setTitle(R.string.alert_agree1_title).setMessage(agreement)
					.setCancelable(false).setPositiveButton("확인",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();						
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog
					.show(Register.this, "",
							"약관을 가져오고 있습니다. 잠시만 기다리세요...",
							true);
		}
		
		/**
		 * Same GET and parsing as in the other agreement task, including 100 for any exception.
		 */
		private Integer getAgreement() {
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				/* Connection timeout of 10 seconds */
				http_client.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				HttpGet http_get = new HttpGet(ILocalSingleton.svr_url + "/api/agree_pri.php");
				HttpResponse response = http_client.execute(http_get);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity()
								.getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();
				
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line).append("\n");
				}
				JSONObject jObject = new JSONObject(builder.toString());
				
				if(jObject.getInt("err") > 0)
					return jObject.getInt("err");
				
				agreement = jObject.getString("txt");				
				return 0;
			} catch (Exception e) {
				return 100;
			}
		}
	}
}
