/*
 * Finishes phone verification: the user types the four-character code, and NetworkCheckAuth posts
 * it with the "phone" extra set by PhoneAuth1. On server err 0 the "1" marker is written to
 * buy.txt and RESULT_OK is returned, which makes PhoneAuth1 close too. Any other code keeps the
 * screen open for another try.
 */
package com.solberio.allilocal.user;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.CustomHttpClient;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PhoneAuth2 extends Activity {

	private EditText edit_auth_num;
	private String auth_num;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_auth2);
		
		
		edit_auth_num = (EditText)findViewById(R.id.edit_input_phone);
		Button btn_next = (Button)findViewById(R.id.next);
		
		
		btn_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				auth_num = edit_auth_num.getText().toString().trim();
			
                // Exactly four characters are required, e.g. "123" or "12345" is rejected locally;
                // the characters themselves are not checked here.
                if(auth_num.length() != 4){
                	Toast.makeText(getApplicationContext(), R.string.toast_invalid_auth2, Toast.LENGTH_SHORT).show();
                	return;
                }
                
                
                
                // The code travels to the worker as params[0] rather than through the field.
                new NetworkCheckAuth().execute(auth_num);
			}

        });	
	}
	
	/** Sends the typed code with the phone number from PhoneAuth1; the server answers err 0 when it is the code it sent. */
	private class NetworkCheckAuth extends AsyncTask<String, String, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				http_client.getParams().setParameter("http.connection.timeout", 10000);
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url+"/api/verify_authnum.php");
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				name_value.add(new BasicNameValuePair("phone", getIntent().getStringExtra("phone")));
				name_value.add(new BasicNameValuePair("auth_num", params[0]));
				http_post.setEntity(new UrlEncodedFormEntity(name_value, "UTF-8"));
				// The whole body is read with EntityUtils and the server's err value is returned
				// as is, including 0; a missing "err" key or any other exception turns into 100.
				return new JSONObject(EntityUtils.toString(http_client.execute(http_post).getEntity(), "UTF-8")).getInt("err");
			} catch (Exception e) {
				return 100;
			}
		}

		protected void onPostExecute(Integer result) {
                // An IOException while writing the marker is only logged, and RESULT_OK is still
                // returned.
                if(result == 0) {
                	StringBuffer sb = new StringBuffer();
                	sb.append("1");
                	FileOutputStream fos;
					try {
						fos = openFileOutput("buy.txt", MODE_WORLD_READABLE);
						fos.write(sb.toString().getBytes());	
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
                	Intent intent = getIntent();
	  				setResult(RESULT_OK, intent);
                	finish();
                }
                else if(result == 100){
                	Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_LONG).show();
                }
                else{
                	// A wrong code and any other server code end here, keeping the screen open for
                	// another entry.
                	Toast.makeText(getApplicationContext(), R.string.toast_invalid_auth2, Toast.LENGTH_SHORT).show();
                }
		}
	}
}
