/*
 * Shows a password-change form for the stored email and puts the submit action on MainTab's shared
 * header button. That action checks the three trimmed fields in order and stops at the first
 * failure. When all checks pass, it runs a background task that POSTs the old and new password to
 * the server's set_user_passwd endpoint. The task turns the JSON reply into an integer code, and
 * onPostExecute shows a toast for that code. On success it leaves through the parent Tab5. finish
 * removes the header button so it does not outlive this screen.
 */
package com.solberio.allilocal.tab5;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.MainTab;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.CustomHttpClient;
import com.solberio.allilocal.manager.PreferencesManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONObject;

public class ChangePasswd extends Activity{
	private PreferencesManager pm;
	EditText edit_current_pw;
	EditText edit_new_pw1;
	EditText edit_new_pw2;
	String id_email;
	String current_passwd;
	String new_passwd1;
	String new_passwd2;
	
	
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_passwd);
		
		pm = new PreferencesManager(this);
		
		TextView edit_id_email= (TextView)findViewById(R.id.EditText03);
		edit_id_email.setText(pm.getEmail());
		
		edit_current_pw = (EditText)findViewById(R.id.editText2);
		edit_new_pw1 = (EditText)findViewById(R.id.editText3);
		edit_new_pw2 = (EditText)findViewById(R.id.editText1);
		Button btn_change=(Button)findViewById(R.id.btn_change);
		
		// The builder uses the Tab5 group as its context, since this activity runs inside that
		// group.
		final AlertDialog.Builder builder = new AlertDialog.Builder(Tab5.group);
		builder.setMessage(R.string.alert_exit)
		       .setCancelable(false)
		       .setCancelable(false)
		       .setPositiveButton("확인", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   finish();
		           }
		       })
		       .setNegativeButton("취소", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		final AlertDialog alert = builder.create();
		alert.show();
		alert.cancel();
		// Submission goes through the header's right button; btn_change is hidden below.
		MainTab.mainTab.setHeaderRightButton("변경", new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The inputs are kept in fields because the background task reads them when it
				// builds the request. Trimming turns "  abc1 " into "abc1".
				current_passwd = edit_current_pw.getText().toString().trim();
				new_passwd1 = edit_new_pw1.getText().toString().trim();
				new_passwd2 = edit_new_pw2.getText().toString().trim();
				
				// An empty stored email counts as empty input, just like an empty field.
				if(TextUtils.isEmpty(pm.getEmail()) || TextUtils.isEmpty(current_passwd) || TextUtils.isEmpty(new_passwd1) || TextUtils.isEmpty(new_passwd2))
				{
					Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_empty_input, Toast.LENGTH_SHORT);
					toast.show();
				}
				else if(current_passwd.equals(new_passwd1)){

					Toast toast = Toast.makeText(getApplicationContext(),
							"기존 비밀번호와 다른 비밀번호를 입력해 주세요.",
							Toast.LENGTH_SHORT);
					toast.show();
					edit_new_pw1.setText("");
					edit_new_pw2.setText("");
					edit_new_pw1.requestFocus();
				}
				else if(new_passwd1.compareTo(new_passwd2)!=0)
				{					
					Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_invalid_passwd, Toast.LENGTH_SHORT);
					toast.show();
					edit_new_pw1.requestFocus();
				}
				else if(!Pattern.matches("[a-zA-Z_0-9]+", new_passwd1)) {
					Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_passwd_type, Toast.LENGTH_SHORT);
					toast.show();
					edit_new_pw1.requestFocus();
				}
				else
				{
					// The keyboard is hidden before the progress dialog appears.
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					
					new NetworkChangePasswd().execute("ChangePasswd");
				}
			}
		});
		btn_change.setVisibility(View.GONE);
    }

    @Override
	public void onBackPressed() {
    	// Back is forwarded to the hosting Tab5 group instead of finishing this activity directly.
    	Tab5 parent = (Tab5)getParent();
    	parent.onBackPressed();	
	}
    protected void onResume() {
    	super.onResume();
    	// The keyboard is requested 100 ms after resume, on the current-password field, with
    	// SHOW_FORCED.
    	final Handler handler= new Handler();
    	handler.postDelayed(new Runnable() {
    	  @Override
    	  public void run() {
    		InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    		mInputMethodManager.showSoftInput(edit_current_pw, InputMethodManager.SHOW_FORCED);
    	  }
    	}, 100);
    	
    }
    @Override
	protected void onPause() {
		super.onPause();
		// Hides the keyboard that onResume forced open.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(edit_current_pw.getWindowToken(), 0);
	}
    @Override
    public void finish() {
    	super.finish();
    	// Clears the header button so later screens do not keep this screen's submit action.
    	MainTab.mainTab.setHeaderRightButton(null, null);
    }

	/**
	 * Result codes: 0 means success, a positive server "err" value is returned as is, and 100
	 * means any exception.
	 */
	private class NetworkChangePasswd extends AsyncTask<String, String, Integer>{

		private ProgressDialog dialog;
		
		@Override
		protected void onPostExecute(Integer result) {
			dialog.cancel();
			// 100 is checked first because it is also greater than 0 and would otherwise reach the
			// generic branch. A server err of 100 therefore shows the network toast too.
			if(result == 100)
			{
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_LONG);
				toast.show();
			}
			else if(result == 4)
			{
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_invalid_auth, Toast.LENGTH_LONG);
				toast.show();
			}
			else if(result > 0)
			{
				Toast toast = Toast.makeText(getApplicationContext(), "네트워크에 문제가 있으니 잠시후 다시 시도하세요.", Toast.LENGTH_LONG);
				toast.show();
			}
			else if(result == 0)
			{
				Toast toast = Toast.makeText(getApplicationContext(), "비밀번호가 설정되었습니다.", Toast.LENGTH_LONG );
				toast.show();
				
				// Success leaves the screen through the same path as the back key.
				onBackPressed();
			}
		}
		@Override
		protected void onPreExecute() {
			// The indeterminate progress dialog uses the Tab5 group as its context and is
			// cancelled in onPostExecute.
			dialog = ProgressDialog.show(Tab5.group, "","비밀번호 변경중... 잠시만 기다리세요.", true);
		}
		@Override
		protected Integer doInBackground(String... params) {			
			return changePasswd();
		}
		private Integer changePasswd()
		{	
			try{
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				// Connection timeout of 10000 ms. A timeout throws, and the catch maps it to 100.
				http_client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				HttpPost http_post = new HttpPost(String.format("%s%s", ILocalSingleton.svr_url, "/api/set_user_passwd.php"));
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				
				name_value.add(new BasicNameValuePair("u_id", pm.getEmail()));
				name_value.add(new BasicNameValuePair("opw", current_passwd));
				name_value.add(new BasicNameValuePair("npw", new_passwd1));
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");
				http_post.setEntity(entityRequest);

				HttpResponse response = http_client.execute(http_post);
				// Reads the whole body line by line into one string, with an 8-character buffer.
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();
				String str_json = null;
				while((str_json=reader.readLine()) != null)
				{
					builder.append(str_json).append("\n");
				}
				Log.i("change pw", "pw json : " + builder.toString());
				// The body must be a JSON object with an integer "err". Anything else throws and
				// becomes 100.
				JSONObject jObject = new JSONObject(builder.toString());
				// An err of 0 or below falls through to the success result 0.
				if(jObject.getInt("err")>0)
				{
					return jObject.getInt("err");
				}
				
			}catch (Exception e) {
				return 100;
			}
			return 0;
		}
		
		
	}
}
