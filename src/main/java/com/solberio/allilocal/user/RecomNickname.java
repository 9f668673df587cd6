/*
 * Registers the nickname of the person who recommended the user: u_id and the user's own nick_name
 * arrive as intent extras, and the typed nickname is posted to the server with the user id. An
 * empty entry closes the screen without any request, and entering one's own nickname is refused
 * before anything is sent. The server's errMsg, when present, replaces the default error text,
 * which the background task sets before onPostExecute reads it. Success closes the screen without
 * setting a result.
 */
package com.solberio.allilocal.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import org.json.JSONObject;

/** 닉네임 추천 프로세스 */
public class RecomNickname extends Activity {

	private String u_id;	
	private String recom_nickname;
	private String nick_name;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recom_nickname);

		Bundle extras = getIntent().getExtras();
		// Both extras must be supplied by the caller; nick_name is used only to block
		// self-recommendation.
		u_id = extras.getString("u_id");
		nick_name = extras.getString("nick_name");
	
		findViewById(R.id.common_left_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	
		final EditText edit_nickname = (EditText)findViewById(R.id.edit_nickname);
		Button btn_next = (Button)findViewById(R.id.next);
				
		btn_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				recom_nickname = edit_nickname.getText().toString().trim();
			
				// The self-check runs before the empty check; when nick_name is null, equals is
				// false and the empty check decides.
				if(recom_nickname.equals(nick_name)){
					Toast.makeText(getApplicationContext(), "자신을 추천할 수 없습니다.", Toast.LENGTH_LONG).show();
					return;
				}
				
				// An empty entry counts as skipping the recommendation, so the screen simply
				// closes.
				if(recom_nickname.length() == 0) {
					finish();
					return;
				}

                // The "SendPhoneNum" argument is ignored; the nickname travels through the
                // recom_nickname field.
                new NetworkRecomNickname().execute("SendPhoneNum");
			}

        });
	}

	private class NetworkRecomNickname extends AsyncTask<String, String, Integer> {
		
		private ProgressDialog dialog;
		/**
		 * Default text for positive server codes; recomNickname() overwrites it on the worker
		 * thread before onPostExecute reads it.
		 */
		private String err_msg = "네트워크에 문제가 있습니다. 잠시후 다시 시도하세요.";
		

		@Override
		protected Integer doInBackground(String... params) {
			
			return recomNickname();
		}
		
		protected void onPostExecute(Integer result) {			
			
			dialog.cancel();
			
			// Checked before the generic positive branch, so 100 shows the network toast rather
			// than err_msg.
			if(result == 100){
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_LONG);
		        toast.show();
			}
			else if(result > 0){
				Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_LONG);
				toast.show();
			}
			else if(result == 0){
				finish();
				return;
			}
		}

		protected void onPreExecute() {
			dialog = ProgressDialog.show(RecomNickname.this, "", "잠시만 기다리세요...", true);
		}

		/**
		 * Returns 0 on success, the server's positive err on rejection, or 100 for any exception.
		 */
		private Integer recomNickname(){
			int err_num = 0;
			
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				http_client.getParams().setParameter("http.connection.timeout", 10000);
				
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url+"/api/register_recom.php");	
				
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				name_value.add(new BasicNameValuePair("u_id", u_id));
				name_value.add(new BasicNameValuePair("recom_nm", recom_nickname));
				name_value.add(new BasicNameValuePair("type", "android"));
				
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");

				http_post.setEntity(entityRequest);
				final HttpResponse response = http_client.execute(http_post);	
				
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();
				
				String line = null;
				while ((line = reader.readLine()) != null) {
					builder.append(line).append("\n");
				}
				
				JSONObject jObject = new JSONObject(builder.toString());
							
				if(jObject.getInt("err") > 0){
					// errMsg is optional; when it is absent or JSON null the default message
					// stays.
					if(!jObject.isNull("errMsg"))
						err_msg = jObject.getString("errMsg");
									
					err_num =  jObject.getInt("err");
					return err_num;
				}	
	
			} catch (Exception e) {
				err_num = 100;
			}
			
			return err_num;
		}
	}	
}
