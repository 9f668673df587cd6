/*
 * Signs a user in by checking the typed id and password, posting them with the device uuid to the
 * server's login endpoint on a background thread, and on success storing the email, nickname,
 * login flag and user type in PreferencesManager and in the ILocalDB user table. The next-button
 * handler fills the id_email and passwd fields before NetworkLogin starts, and the task's worker
 * thread reads them. The task's integer result drives the UI: 0 returns RESULT_OK to the caller
 * and closes the screen, 100 means a network or parsing failure, and other positive values are
 * server error codes shown as toasts. Register replaces this screen, while FindID and FindPasswd
 * open on top of it.
 */
package com.solberio.allilocal.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solberio.allilocal.ILocalDB;
import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.MainTab;
import com.solberio.allilocal.R;
import com.solberio.allilocal.common.Log;
import com.solberio.allilocal.manager.CustomHttpClient;
import com.solberio.allilocal.manager.PreferencesManager;
import com.solberio.allilocal.tab5.Inquiry;
import com.solberio.allilocal.tab5.Tab5;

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
import org.json.JSONArray;
import org.json.JSONObject;

public class Login extends Activity {

	/**
	 * Written on the UI thread by the next button's handler just before NetworkLogin starts, and
	 * read later on the worker thread; it is trimmed and at least five characters long by then.
	 */
	private String id_email;
	private String passwd;
	
	/**
	 * Created in onCreate; login() writes the signed-in user into it from the worker thread, and
	 * onPostExecute reads the user type back.
	 */
	private PreferencesManager pm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		pm = new PreferencesManager(this);
		
		String email[] = {"naver.com","gmail.com","paran.com","daum.net","nate.com","hanmail.net","yahoo.co.kr","korea.com","hotmail.com","empal.com","dreamwiz.com","freechal.com","cyworld.com","chol.com","empas.com","lycos.co.kr","netsgo.com"};
		
		// The shared header's left button behaves exactly like the system back key.
		findViewById(R.id.common_left_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		final EditText edit_login_id = (EditText)findViewById(R.id.edit_login_id);
		final EditText edit_login_passwd = (EditText)findViewById(R.id.edit_login_passwd);
		
		LinearLayout text_register = (LinearLayout)findViewById(R.id.text_register);
		LinearLayout text_find_id = (LinearLayout)findViewById(R.id.text_find_id);
		LinearLayout text_find_passwd = (LinearLayout)findViewById(R.id.text_find_passwd);
		
		Button btn_next = (Button)findViewById(R.id.next);
		
		btn_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				id_email = edit_login_id.getText().toString().trim();
				passwd = edit_login_passwd.getText().toString().trim();
				
                // Rejects the input locally without a request, e.g. "ab@c" (4 characters) or any
                // id with an empty password only shows the invalid-login toast.
                if(id_email.length() < 5 || passwd.length() == 0){ 
                	Toast.makeText(getApplicationContext(), R.string.toast_invalid_login, Toast.LENGTH_SHORT).show();
                	return;
                }
                
                // The "Login" argument is ignored by doInBackground; the credentials travel
                // through the fields.
                new NetworkLogin().execute("Login");
			}

        });
		
		text_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Login.this, Register.class);
				startActivity(i);
				// Finishing here means backing out of Register does not return to this login
				// screen.
				finish();
			}
		});
		
		text_find_id.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Login.this, FindID.class);
				startActivity(i);
			}
		});
		
		text_find_passwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Login.this, FindPasswd.class);
				startActivity(i);
			}
		});
		
	}
	

	/**
	 * Runs the login as an AsyncTask: onPreExecute shows a non-cancelable spinner, doInBackground
	 * calls login(), and onPostExecute cancels the spinner and branches on the returned code.
	 */
	private class NetworkLogin extends AsyncTask<String, String, Integer> {
		
		private ProgressDialog dialog;
		

		@Override
		protected Integer doInBackground(String... params) {
			
			return login();
		}
		
		protected void onPostExecute(Integer result) {			
			
			dialog.cancel();
			
			// The order of tests matters: 100 and 6 are checked before the generic positive
			// branch, so server code 6 gets its own message, while a server code of 100 cannot be
			// told apart from a network failure.
			if(result == 100){
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_LONG);
		        toast.show();
			}
			else if(result == 6){
				Toast toast = Toast.makeText(getApplicationContext(), "아이디와 패스워드를 확인하세요.", Toast.LENGTH_LONG);
				toast.show();
					
			}
			else if(result > 0){
				Toast toast = Toast.makeText(getApplicationContext(), "에러있다.", Toast.LENGTH_LONG);
				toast.show();
			}
			else if(result == 0){
			
				// The launching intent is handed back unchanged with RESULT_OK so a caller that
				// used startActivityForResult learns that login succeeded.
				Intent intent = getIntent();
				setResult(RESULT_OK, intent);
				
				
				// when opened from the Tab5 stack, show Inquiry again and go back
				if(Tab5.group != null && Tab5.group.back_history.size() > 1) {
					
					Intent i = new Intent(Login.this, Inquiry.class);  
					View view = Tab5.group.getLocalActivityManager().startActivity("Inquiry", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) ).getDecorView();
					
					Tab5.group.replaceView(view);
					Tab5.group.onBackPressed();
				}
				
				
				// User type "c" is stored by login() only when the server's c_user.is_user flag is
				// true.
				if(pm.getUserType() != null && pm.getUserType().equals("c") && MainTab.mainTab != null)
					MainTab.mainTab.setPopAlaram(0, null);
				
				
				finish();
			}
		
		}

		protected void onPreExecute() {
			
			dialog = ProgressDialog.show(Login.this, "", "로그인 중입니다. 잠시만 기다리세요...", true);

		}

		
		/**
		 * Returns 0 on success, the server's positive err value on rejection, or 100 for any
		 * exception, such as a timeout, a non-JSON body, missing keys or a content provider
		 * failure. Preferences are written before the database, so an exception in the database
		 * step leaves them updated while 100 is returned.
		 */
		private Integer login(){
			int err_num = 0;
			
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				// Connection timeout of 10000 ms, i.e. 10 seconds.
				http_client.getParams().setParameter("http.connection.timeout", 10000);
				
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url+"/api/login_user.php");
				
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				name_value.add(new BasicNameValuePair("u_id", id_email));
				name_value.add(new BasicNameValuePair("pw", passwd));
				name_value.add(new BasicNameValuePair("uuid", ILocalSingleton.getInstance().uuid));
				name_value.add(new BasicNameValuePair("os", "1"));
				
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");

				http_post.setEntity(entityRequest);
				final HttpResponse response = http_client.execute(http_post);
																
				// The body is read line by line and rejoined with newlines before JSON parsing.
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();
				
				String line = null;
				while ((line = reader.readLine()) != null) {
					builder.append(line).append("\n");
				}
				
				JSONObject jObject = new JSONObject(builder.toString());
				
				// Any positive err returns before preferences or the database are touched, so a
				// failed login leaves the stored user as it was.
				if(jObject.getInt("err") > 0){
					err_num =  jObject.getInt("err");
					return err_num;
				}

				// Only the first element of ret is used; an empty array throws and the method
				// returns 100.
				final JSONArray ret = jObject.getJSONArray("ret");
				pm.setEmail(id_email);
				pm.setNickName(ret.getJSONObject(0).getString("name"));
				pm.setLogin(1);
				// without a c_user node (or is_user flag) the user is a normal user
				if( !ret.getJSONObject(0).isNull("c_user") && !ret.getJSONObject(0).getJSONObject("c_user").isNull("is_user"))
				{
					if(ret.getJSONObject(0).getJSONObject("c_user").getBoolean("is_user"))
					{
						pm.setUserType("c");
					}
					else
						pm.setUserType("n");
				}
				else
					pm.setUserType("n");
				
				
				ContentResolver cr = getContentResolver();
				
                // remove old user data & insert new user data
				Cursor cursor = cr.query(ILocalDB.CONTENT_USER_URI, null, null, null, null);
				// The user table keeps at most the one signed-in user: existing rows are deleted
				// before the new row is inserted.
				if(cursor.getCount() > 0)
				      cr.delete(ILocalDB.CONTENT_USER_URI, null, null);
				cursor.close();
				
				ContentValues values = new ContentValues();
				values.put("id_email", id_email);
				values.put("name", ret.getJSONObject(0).getString("name"));
				values.put("login", 1);
				// Reads back the type just written so the database row and the preferences agree.
				values.put("user_type", pm.getUserType());
				cr.insert(ILocalDB.CONTENT_USER_URI, values);
                
				
			} catch (Exception e) {
				Log.i("login", "e = " + e.toString());
				err_num = 100;
			}
			
			return err_num;
		}
	}
	

}
