/*
 * Declares an activity whose onCreate only calls the superclass without setting a layout, plus an
 * AsyncTask that posts a coupon id to the server's use_coupon endpoint and reports the outcome.
 * The task runs in AsyncTask order. onPreExecute shows a blocking progress dialog, and
 * doInBackground stores params[0] and makes the HTTP call off the main thread. onPostExecute then
 * cancels the dialog, picks a toast from the returned code and closes the activity on success. The
 * only value passed between the two threads is the integer return code.
 */
package com.solberio.allilocal.tab5;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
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
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class TakeCoupon extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         
    }//oncreate
    
    private class NetworkUseCoupon extends AsyncTask<String, String, Integer> {
        private ProgressDialog dialog;
        private String coupon_id;       
                
        @Override
        protected Integer doInBackground(String... params) {
            // Only the first argument is read, so execute must be given at least one string or
            // this line throws.
            coupon_id=params[0];
                      
            return useCoupon();
        }
        
        
        @Override
        protected void onPostExecute(Integer result) {
            dialog.cancel();
            // useCoupon returns 100 for any exception, so a server err of exactly 100 also takes
            // this branch. Other positive server codes go to the next branch, and 0 means success.
            if(result == 100){
                Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_LONG);
                toast.show();
            }else if(result > 0){
                Toast toast = Toast.makeText(getApplicationContext(), "에러있다.", Toast.LENGTH_LONG);
                toast.show();
            }else if(result == 0){
                Toast toast = Toast.makeText(getApplicationContext(), "사용되었습니다.", Toast.LENGTH_LONG);
                toast.show();
                
                finish();                
            }
        }
        
        @Override
        protected void onPreExecute() {
            // The dialog is created here on the main thread and cancelled in onPostExecute, so the
            // dialog field is always set before the result is handled.
            dialog = ProgressDialog.show(Tab5.group, "", "Setting data. Please wait...", true);
         
        }
        
        
        private Integer useCoupon() {           
            try
            {
                // DefaultHttpClient
                HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
                http_client.getParams().setParameter("http.connection.timeout", 1000*10); //TimeOut                
               
                HttpPost http_post = new HttpPost(ILocalSingleton.svr_url+"/api/use_coupon.php");
                List<NameValuePair> name_value = new ArrayList<NameValuePair>();
                name_value.add(new BasicNameValuePair("my_coupon_id",coupon_id));
                
                UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
                http_post.setEntity(entityRequest);
                HttpResponse response = http_client.execute(http_post);
                
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), HTTP.UTF_8), 8);
                StringBuilder builder = new StringBuilder();
                // Joins the whole body, with a newline after each line, so the JSON parser sees
                // the complete response text.
                for (String line = null; (line = reader.readLine()) != null;) {
                    builder.append(line).append("\n");
                }
                
                JSONObject jObject = new JSONObject(builder.toString());
                // Only a positive err is returned. Zero or a negative value falls through to
                // return 0 and counts as success. A missing err key makes getInt throw, which the
                // catch turns into 100.
                if(jObject.getInt("err") >0){
                    return jObject.getInt("err");
                }
             
                
            }catch(Exception e){
                return 100;                
            }
            
            return 0;
        }

    }//ended async

}
