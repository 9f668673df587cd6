/*
 * Shows the installed app version next to the latest version reported by the server, and lets the
 * user open the store listing when the server's version is newer. onCreate reads the local
 * version, then starts a NetworkGetVersion task that posts to the version endpoint and parses the
 * JSON reply. On success, onPostExecute fills the label and sets new_version, which the button's
 * click handler checks before comparing versions. On any exception the task schedules a fresh
 * task; server error codes only show a toast.
 */
package com.solberio.allilocal.tab5;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.common.CommonUtil;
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
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class Version extends Activity {

	TextView txt_current;
	TextView txt_new;
	/**
	 * Stays "" when the package lookup below fails, and that empty value is what gets displayed
	 * and compared.
	 */
	String versionName = "";
	/**
	 * Stays "" until a fetch succeeds, so the click handler treats empty as still loading. It is
	 * written only in onPostExecute and read in onClick, both on the main thread.
	 */
	String new_version = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version);

		 Button btn = (Button)findViewById(R.id.btn);
	        txt_current = (TextView) findViewById(R.id.current_version);
	        txt_new = (TextView) findViewById(R.id.new_version);
	        
	        //Application에서 App 버전 이름을 받아온다.
	        try {
	            // Reads the version of this app's own package; a NameNotFoundException is
	            // swallowed and leaves versionName as "".
	            versionName = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName;
	        } catch (PackageManager.NameNotFoundException e) {
	        }
	        txt_current.setText(versionName);
	        // Started once per onCreate, and a result of 100 starts the next attempt from
	        // onPostExecute, a few seconds later, while the activity is not destroyed.
	        new NetworkGetVersion().execute("GetVersion");
	        		
	        btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(new_version.equalsIgnoreCase("")){
						Toast.makeText(getApplicationContext(),"버전 정보를 가져오는 중입니다.", Toast.LENGTH_SHORT).show();
					} else if(CommonUtil.compareVersion(versionName, new_version) >= 0){
						Toast.makeText(getApplicationContext(),"이미 최신 버전입니다.", Toast.LENGTH_SHORT).show();
					} else { //new_version > versionName
						Uri marketLaunch  = Uri.parse("market://details?id=com.solberio.allilocal");
			            Intent intent = new Intent(Intent.ACTION_VIEW).setData(marketLaunch);

			            startActivity(intent);
					}
				}
			});
    }
    
    @Override 
    public void onBackPressed() { 
        // The cast requires this activity to be hosted inside a Tab5 parent, which handles the
        // back press instead.
        Tab5 parentActivity = (Tab5) this.getParent(); 
        parentActivity.onBackPressed(); 
    } 
    
    /**
     * Result codes: 0 means success with version set, 100 means any exception, and any other
     * positive value is the server's err field passed through.
     */
    private class NetworkGetVersion extends AsyncTask<String, String, Integer> {
    	/**
    	 * Set on the background thread in getVersion and read in onPostExecute; AsyncTask makes
    	 * the write visible to the main thread.
    	 */
    	private String version;
    	
		@Override
		protected Integer doInBackground(String... params) {
			return getVersion();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if(result == 100) { // network_err
				// The Handler is created on the main thread, so the retry runs there 3000 ms
				// later, as execute requires.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						// Without this check the retry chain would keep starting tasks after the
						// activity is gone.
						if(!isDestroyed())
							new NetworkGetVersion().execute("GetVersion"); //다시 시도
					}
				}, 3000);
			} else if (result > 0) {
				Toast toast = Toast.makeText(getApplicationContext(), "네트워크 문제로 실패했습니다. 잠시후 다시 시도하세요.", Toast.LENGTH_SHORT);
				toast.show();				
			} else if (result == 0) {
				// Success publishes the version both to the label and to new_version, which
				// unlocks the comparison in the button handler.
				txt_new.setText(version);
				new_version = version;
			}
		}
		
		@Override
		protected void onPreExecute() {
			// Runs before every attempt, including retries, so the label returns to the loading
			// text each time.
			txt_new.setText("버전정보 가져오는 중.");
		}
		
		
		private Integer getVersion() {
			try {
				//타임아웃
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				HttpParams http_params = http_client.getParams();
				// CONNECTION_TIMEOUT bounds only connection setup to 10 s; it does not bound
				// waiting for response data.
				http_params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url+"/api/get_appver.php");

				//서버로 데이터 전달
				name_value.add(new BasicNameValuePair("platform", "Android"));
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8); 
				http_post.setEntity(entityRequest);		


				HttpResponse response = http_client.execute(http_post); 
				//Parsing
				BufferedReader buf = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),"UTF-8"), 8);

				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = buf.readLine()) != null) {
					sb.append(line + "\n");
				}
				
				// Expected shape is {"err":0,"ret":[{"version":...}]}; a missing key or a non-JSON
				// body throws and becomes 100.
				JSONObject jObject = new JSONObject(sb.toString());
				
				int err = jObject.getInt("err");
				if (err > 0) { // 에러 있는경우
					return err;
				} else { // 성공인경우 
					version = jObject.getJSONArray("ret").getJSONObject(0).getString("version");
					
				}
				
				
			} catch(Exception e) {
				// Catching every exception here means parse errors also lead to a retry, not just
				// network failures.
				return 100;
			}
			
			return 0;			
		}
    	
    }
}
