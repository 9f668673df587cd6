/*
 * Lets a user leave the service. The user types optional text and confirms in a custom popup, then
 * a background task posts the stored email and that text to the user_leave endpoint. On success
 * the task wipes the local account: it deletes the user and SNS rows through the content resolver,
 * blanks the preference fields, and resets several ILocalSingleton fields. It then clears the text
 * box and switches MainTab to its first tab. The EditText is shared between the activity and the
 * task, which reads it during the request and clears it afterwards.
 */
package com.solberio.allilocal.tab5;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solberio.allilocal.ILocalDB;
import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.MainTab;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.CustomHttpClient;
import com.solberio.allilocal.manager.PreferencesManager;
import com.solberio.allilocal.view.BlueToothDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class Unregister extends Activity{
    /**
     * unregister() reads this field on the background thread, onPostExecute clears it, and onPause
     * uses it for its window token.
     */
    EditText content;
    private PreferencesManager pm;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unregister);
        
        pm = new PreferencesManager(this);       
        
        content = (EditText)findViewById(R.id.edit_content);
        
        findViewById(R.id.common_left_button).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onBackPressed();
                
            }
        });
        
        Button btn_next = (Button)findViewById(R.id.next);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before the popup opens, using the tapped button's window
                // token.
                InputMethodManager imm= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                
                final Dialog dialog = new BlueToothDialog(Unregister.this);             
                View dialogView = getLayoutInflater().inflate(R.layout.bluetooth_popup_view, null);
                //팝업내 텍스트
                TextView textView = (TextView)dialogView.findViewById(R.id.bluetooth_popup_text);
                textView.setText(R.string.alert_unregister_body);
               
                // One listener serves both popup buttons and tells them apart by view id. Any id
                // other than the confirm button counts as cancel.
                View.OnClickListener btnListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                         // The popup is dismissed first, so it is already gone when the task's
                         // progress dialog appears.
                         dialog.dismiss();
                         
                         if(v.getId() == R.id.bluetooth_popup_open_btn){
                             new NetworkUnregister().execute("unregister");
                             
                         }else{
                             dialog.cancel();
                         }
                    }
                 };
                 Button cancelBtn = (Button)dialogView.findViewById(R.id.bluetooth_popup_close_btn);
                 cancelBtn.setText("취소");
                 cancelBtn.setOnClickListener(btnListener);
                 Button settingBtn = (Button)dialogView.findViewById(R.id.bluetooth_popup_open_btn);
                 settingBtn.setText("확인");
                 settingBtn.setOnClickListener(btnListener);
                
                dialog.setContentView(dialogView);
                dialog.show();
            }
        });
        
        
    }//oncreate
    
    @Override
    protected void onPause() {
        super.onPause();
        
        InputMethodManager imm=
        (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);    
        // Runs on every pause, so the keyboard is closed whenever the user leaves this screen.
        // content must already be set, which onCreate does before any pause can happen.
        imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
    }

    private class NetworkUnregister extends AsyncTask<String, String, Integer> {
        private ProgressDialog dialog;
                
        
        @Override
        protected Integer doInBackground(String... params) {            
            return unregister();
        }
        
        
        @Override
        protected void onPostExecute(Integer result) {
            // Each failure branch cancels the progress dialog itself. The success branch cancels
            // it only after the local cleanup below.
            if(result == 100){
                dialog.cancel();
                Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_SHORT);
                toast.show();
            }else if(result > 0){
                dialog.cancel();
                Toast toast = Toast.makeText(getApplicationContext(), "에러있다.", Toast.LENGTH_SHORT);
                toast.show();
            }else if(result == 0){
                Toast toast = Toast.makeText(getApplicationContext(), "탈퇴 처리 되었습니다..", Toast.LENGTH_SHORT);
                toast.show();

                ContentResolver cr =getContentResolver();
                
                // Rows are counted first and deleted only if there are any. The same
                // query-then-delete steps repeat for the SNS table.
                Cursor cursor = cr.query(ILocalDB.CONTENT_USER_URI, null, null, null, null);
                
                if(cursor.getCount() > 0){                           
                    cr.delete(ILocalDB.CONTENT_USER_URI, null, null);               
                }
                cursor.close();
                
                
                cursor = cr.query(ILocalDB.CONTENT_SNS_URI, null, null, null, null);
                
                if(cursor.getCount() > 0){                           
                    cr.delete(ILocalDB.CONTENT_SNS_URI, null, null);               
                }
                cursor.close();
                
                //preference
                pm.setEmail("");
                pm.setPhone("");
                pm.setLogin(0);
                pm.setAccessCode("");
                pm.setUserType("");
                pm.setNickName("");
                
                // The validity time is set to the moment of unregistering, and the face and twt
                // fields are zeroed.
                ILocalSingleton.getInstance().access_valid_date = new Date(); //로그인 유효기간 초기화
                ILocalSingleton.getInstance().face =0;
                ILocalSingleton.getInstance().twt=0;
               
                dialog.cancel();
                content.setText("");
                
                // Moves the tab host to index 0 instead of finishing this activity.
                MainTab.tabHost.setCurrentTab(0);
            }
        }
        
        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(Unregister.this, "", "탈퇴 처리중. 잠시만 기다리세요...", true);
        }
                                
        private Integer unregister() {           
            try
            {
                // DefaultHttpClient
                HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
                // Connection timeout of 1000*10 = 10000 milliseconds, the same value the other
                // request tasks in this package use.
                http_client.getParams().setParameter("http.connection.timeout", 1000*10); //TimeOut                
               
                HttpPost http_post = new HttpPost(ILocalSingleton.svr_url+"/api/user_leave.php");
                List<NameValuePair> name_value = new ArrayList<NameValuePair>();
                name_value.add(new BasicNameValuePair("u_id",pm.getEmail()));
                // The text is trimmed, so input of only spaces is sent as an empty string. getText
                // is read here on the background thread.
                name_value.add(new BasicNameValuePair("content",content.getText().toString().trim()));
                
                UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
                http_post.setEntity(entityRequest);
                HttpResponse response = http_client.execute(http_post);
                
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), HTTP.UTF_8), 8);
                StringBuilder builder = new StringBuilder();
                for (String line = null; (line = reader.readLine()) != null;) {
                    builder.append(line).append("\n");
                }
                
                JSONObject jObject = new JSONObject(builder.toString());
                // Same rule as the other endpoints: a positive err is returned as-is and any other
                // err value means success. Any exception, including a missing err key, gives 100.
                if(jObject.getInt("err") >0){
                    return jObject.getInt("err");
                }
             
                
            }catch(Exception e){
                return 100;                
            }
            
            return 0;
        }

    }//ended async
    
}//activity
