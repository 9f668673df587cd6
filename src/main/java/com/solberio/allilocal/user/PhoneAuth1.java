/*
 * Starts phone verification: the typed number is sent to the server, which on err 0 is followed by
 * opening PhoneAuth2 with the number to enter the received code. Server code 5 means the number
 * was verified before; the number is then checked against the device's own line number, and on a
 * match a "1" is written to buy.txt and the screen closes without PhoneAuth2. phone_num is set on
 * the UI thread before NetworkSendPhone runs and is read by both its worker and its onPostExecute.
 * A RESULT_OK coming back from PhoneAuth2 closes this screen as well.
 */
package com.solberio.allilocal.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.CustomHttpClient;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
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

public class PhoneAuth1 extends Activity {

	private EditText edit_phone_num;
	/**
	 * Digits only after the dash removal in the click handler, and at least 10 characters whenever
	 * a request is sent.
	 */
	private String phone_num;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_auth1);
		
		
		edit_phone_num = (EditText)findViewById(R.id.edit_input_phone);
		Button btn_next = (Button)findViewById(R.id.next);
				
		btn_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Dashes are stripped before the length test, e.g. "010-1234-5678" becomes
				// "01012345678" (11 characters) and passes, while "010-123-456" becomes 9
				// characters and is rejected.
				phone_num = edit_phone_num.getText().toString().trim().replaceAll("-", "");
			
                if(phone_num.length() < 10){
                	Toast.makeText(getApplicationContext(), R.string.toast_invalid_phone, Toast.LENGTH_SHORT).show();
                	return;
                }
                
                new NetworkSendPhone().execute("SendPhoneNum");
			}

        });
		
		
	}
	
	/**
	 * The request code is not checked; PhoneAuth2 is the only activity started for a result here,
	 * and its RESULT_OK means the code was accepted.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode == RESULT_OK){
			finish();
		}
	}
	

	private class NetworkSendPhone extends AsyncTask<String, String, Integer> {
		
		private ProgressDialog dialog;

		@Override
		protected Integer doInBackground(String... params) {
			
			return checkValidation();
		}
		
		protected void onPostExecute(Integer result) {			
			
			dialog.cancel();
			
			// Branch order is 100, then 5, then other positive codes, then 0, so 5 is handled
			// before the generic server-error toast.
			if(result == 100){
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_LONG);
		        toast.show();
			}
			else if(5 == result)// number was already verified before
			{
				
				TelephonyManager tm = (TelephonyManager) PhoneAuth1.this.getSystemService(Context.TELEPHONY_SERVICE);
				
				// getLine1Number can yield null, which becomes an empty string so the length test
				// below fails and the "enter your own number" toast is shown.
				String strPhone = tm.getLine1Number();
				if(strPhone == null)
					strPhone = "";
				// The if governs only the replace; the comparison below always runs. E.g.
				// "+821012345678" becomes "01012345678", and characters 3 to 6 ("1234") are
				// compared with the same four characters of the typed number.
				if(strPhone.startsWith("+82"))
					strPhone = strPhone.replace("+8210", "010");
					// the entered number must match the device's own number
					if(strPhone.length() >= 7 && strPhone.substring(3,7).equals(phone_num.substring(3,7)))
					{
						Toast toast = Toast.makeText(getApplicationContext(), 
								"이전에 인증을 받은 기록이 확인되었으며\n앞으로 포인트로 상품구매가 가능합니다", Toast.LENGTH_LONG);
						toast.show();
						edit_phone_num.requestFocus();
						// The marker "1" goes to buy.txt in the app's files directory; PhoneAuth2
						// writes the same marker after a successful code check.
						StringBuffer sb = new StringBuffer();
						sb.append("1");
						FileOutputStream fos = null;
						try {
							fos = openFileOutput("buy.txt", MODE_WORLD_READABLE);
							fos.write(sb.toString().getBytes());
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						finish();
					}	
					else
					{
						Toast toast = Toast.makeText(getApplicationContext(), 
								"자신의 핸드폰 번호를 입력해 주세요.", Toast.LENGTH_LONG);
						toast.show();
					}
			}
			else if(result > 0){
				Toast toast = Toast.makeText(getApplicationContext(), "서버에 문제가 있습니다.", Toast.LENGTH_LONG);
				toast.show();
			}
			else if(result == 0){
				
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_valid_phone, Toast.LENGTH_SHORT);
				toast.show();
				
				// The "phone" extra is read by PhoneAuth2 to send alongside the code; the result
				// comes back to onActivityResult with request code 0.
				Intent i = new Intent(PhoneAuth1.this, PhoneAuth2.class).putExtra("phone", phone_num);
				startActivityForResult(i, 0);
			}
		}

		protected void onPreExecute() {
			dialog = ProgressDialog.show(PhoneAuth1.this, "", "잠시만 기다리세요...", true);
		}

		/**
		 * Returns 0 when the server accepts the number, the server's positive err otherwise, or
		 * 100 for any exception; a server code of 100 looks the same as a network failure.
		 */
		private Integer checkValidation(){
			int err_num = 0;
			
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				http_client.getParams().setParameter("http.connection.timeout", 10000);
				
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url+"/api/verify_phonenum.php");
				
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				name_value.add(new BasicNameValuePair("phone", phone_num));
				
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
				
				// the server keeps the code it sends; PhoneAuth2 asks it whether the typed one matches
				if(jObject.getInt("err") > 0){
					err_num =  jObject.getInt("err");
				}
				
			} catch (Exception e) {
				err_num = 100;
			}
			
			return err_num;
		}
	}
	
	
}
