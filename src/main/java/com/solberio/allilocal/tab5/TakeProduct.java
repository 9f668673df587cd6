/*
 * Shows one product passed in through the launching intent's extras, loads its image in the
 * background, and lets the user buy it with points. The buy flag is reread from the private file
 * buy.txt on every onResume. It decides whether the buy button sends the user to PhoneAuth1 first
 * or asks for confirmation and posts the purchase. HttpNetworkImage fills the ImageView once its
 * download finishes. NetworkTakeProduct sends the stored email, nickname and product id to the
 * take_product endpoint, and on success steps back via Tab5.group and finishes this activity.
 */
package com.solberio.allilocal.tab5;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.CustomHttpClient;
import com.solberio.allilocal.manager.PreferencesManager;
import com.solberio.allilocal.user.PhoneAuth1;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class TakeProduct extends Activity {
    String p_id;

    String product_id;
    int price;
    int my_point;
    
    /**
     * Stays 0 until onResume reads a value. Once the point check passes, any value other than 0 or
     * 1 makes the buy button do nothing.
     */
    int buy=0;//0:정보등록 x, 1:구매가능   
    
    private PreferencesManager pm;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.take_product);
           
        pm = new PreferencesManager(this);
        
        Intent intent = getIntent();
        // getExtras must be non-null. A missing int extra reads as 0 and a missing string extra as
        // null.
        my_point = intent.getExtras().getInt("my_point");
        
        product_id = intent.getExtras().getString("product_id");
        String name = intent.getExtras().getString("name");        
        String where = intent.getExtras().getString("where");
        price = intent.getExtras().getInt("price");
        String des = intent.getExtras().getString("des");
        String img_id = intent.getExtras().getString("img_id");        
        
        TextView txt_name = (TextView)findViewById(R.id.name);
        TextView txt_where = (TextView)findViewById(R.id.where);
        TextView txt_price = (TextView)findViewById(R.id.price);
        TextView txt_des = (TextView)findViewById(R.id.des);
        
        txt_name.setText(name);
        txt_where.setText(where);
        
        // The pattern groups thousands, so a price of 12000 becomes "12,000" before the currency
        // suffix is appended.
        DecimalFormat df = new DecimalFormat("#,###");
        txt_price.setText(df.format(price)+"원");
        txt_des.setText(des);
        
         // Runs concurrently with the rest of onCreate. The image appears only after the download
         // completes, and never if it fails.
         new HttpNetworkImage().execute(img_id);
        
        Button btn_take = (Button)findViewById(R.id.btn_take);
        btn_take.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Equal points are enough: with my_point 1000 and price 1000 the purchase path is
                // taken, while with 999 the toast is shown. my_point is read only once, from the
                // intent, so it does not change after a purchase made here.
                if(my_point < price){
                    Toast.makeText(getApplicationContext(), R.string.toast_price_err, Toast.LENGTH_SHORT).show();
                }else{
                    // This and the later check are two separate ifs, not else-if. buy is not
                    // changed between them, so at most one dialog opens.
                    if(buy==0){  //정보등록 x
                        AlertDialog.Builder builder = new AlertDialog.Builder(TakeProduct.this);
                        builder.setMessage(R.string.alert_product_body2)
                        .setCancelable(false)
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {                            
                             @Override
                             public void onClick(DialogInterface dialog, int id) {
                                 // onResume rereads buy.txt when this activity comes back, so a
                                 // changed flag can switch the button to the purchase dialog
                                 // without recreating the activity.
                                 Intent intent = new Intent(TakeProduct.this, PhoneAuth1.class); 
                                 startActivity(intent);                                               
                             }
                         })
                         .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int id) {
                                  dialog.cancel();
                             }
                         });                      
                        AlertDialog alert = builder.create();

                        alert.show();
                    }
                    
                    if(buy==1){ //정보등록 o
                        AlertDialog.Builder builder = new AlertDialog.Builder(TakeProduct.this);
                        builder.setTitle(R.string.alert_product_title)
                        .setMessage(R.string.alert_product_body)
                        .setCancelable(false)
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {                            
                             @Override
                             public void onClick(DialogInterface dialog, int id) {
                                 // Only the confirm button starts the purchase, and product_id is
                                 // the value read from the intent in onCreate.
                                 new NetworkTakeProduct().execute(product_id);
                             }
                         })
                         .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int id) {
                                  dialog.cancel();
                             }
                         });            
                        
                        AlertDialog alert = builder.create();

                        alert.show();
                    }
                }
            }
        });
        
    }//oncreate

    @Override
    protected void onResume() {
        super.onResume();
        
        try {
            // openFileInput reads from the app's private storage. If the file is missing, the
            // FileNotFoundException is an IOException, so it is caught below and buy keeps its
            // previous value.
            FileInputStream fis = openFileInput ("buy.txt");

            byte[] b= new byte[fis.available()];

            if(fis.read(b)!=-1){
                fis.close();
                // The whole file is read into b, but only the first line is parsed. For example, a
                // file holding "1\n" splits to "1" and sets buy to 1.
                buy = Integer.parseInt(new String(b).split("\n")[0].toString());   
            }
            
            
        } catch (IOException e) {           
            e.printStackTrace();
        }
        
        
    }
    
  //http 통신 이미지 가져오기  
    private class HttpNetworkImage extends AsyncTask<String, String, Boolean> {
        private String img_id;
                
        private BitmapDrawable image;
         
         @Override
         protected Boolean doInBackground(String... params) {
             img_id = params[0];

             return httpImageGet(img_id);
         }//doinbackground
         
         @Override
         protected void onPostExecute(Boolean result) {

               // result is false only when httpImageGet caught an exception, and in that case the
               // ImageView keeps its current drawable.
               if(result){
                   ImageView img = (ImageView)findViewById(R.id.img);                     
                   img.setImageDrawable(image);
               }
         }
         
         @Override
         protected void onPreExecute() {                  
         
         }
    
         private Boolean httpImageGet(String img_id) {
             
             try {
                 HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
         
                 // img_id is used as the full request URL, not as an identifier appended to a
                 // server address.
                 HttpGet http_get = new HttpGet(img_id);            
       
                 HttpResponse response = http_client.execute(http_get);
                 
                 HttpEntity entityResponse = response.getEntity();
         
                 InputStream ist = entityResponse.getContent();
         
                 // decodeStream returns null for data it cannot decode, which still produces a
                 // drawable and a true result.
                 image = new BitmapDrawable(BitmapFactory.decodeStream(ist));
                 ist.close();
         
             } catch(MalformedURLException e) {
                 
                 return false;
             }
             catch(IOException e)
             {
    
                 return false;
                
             }
             return true;
     }
     }//http networkimage
    
    private class NetworkTakeProduct extends AsyncTask<String, String, Integer> {
        private ProgressDialog dialog;

        private String product_id;
        /**
         * Fallback text for positive error codes when the response has no usable errMsg. It is
         * overwritten on the background thread and read in onPostExecute, which AsyncTask runs
         * after doInBackground has completed.
         */
        private String err_msg = "에러있다.";
        
        
        @Override
        protected Integer doInBackground(String... params) {
            product_id = params[0];
            return takeProduct();
        }

        @Override
        protected void onPostExecute(Integer result) {
            dialog.cancel();

            if (result == 100) {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_LONG);
                toast.show();
            } else if (result > 0) {
                Toast toast = Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_LONG);
                toast.show();
            } else if (result == 0) {
                Toast toast = Toast.makeText(getApplicationContext(), "상품 구매가 완료되었습니다. 나의 상품관리에서 확인하세요.",
                        Toast.LENGTH_LONG);
                toast.show();
                
                // Steps Tab5.group back before this activity finishes itself, and only on a
                // successful purchase.
                Tab5.group.onBackPressed();
                
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(TakeProduct.this, "", "상품 구매중입니다. 잠시만 기다리세요...", true);
        }

        private Integer takeProduct() {
            try {
                // DefaultHttpClient
                HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
                http_client.getParams().setParameter("http.connection.timeout", 1000 * 10); // TimeOut

                HttpPost http_post = new HttpPost(ILocalSingleton.svr_url + "/api/take_product.php");
                List<NameValuePair> name_value = new ArrayList<NameValuePair>();
                
                // The buyer's identity comes from stored preferences, not from the intent: the
                // email is sent as u_id and the nickname as u_name.
                name_value.add(new BasicNameValuePair("u_id",pm.getEmail()));
                name_value.add(new BasicNameValuePair("u_name",pm.getNickName()));
                name_value.add(new BasicNameValuePair("product_id", product_id));                

                UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, HTTP.UTF_8);
                http_post.setEntity(entityRequest);
                HttpResponse response = http_client.execute(http_post);

                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),
                        HTTP.UTF_8), 8);
                StringBuilder builder = new StringBuilder();
                for (String line = null; (line = reader.readLine()) != null;) {
                    builder.append(line).append("\n");
                }

                JSONObject jObject = new JSONObject(builder.toString());
                if (jObject.getInt("err") > 0) {
                    // isNull is true both when errMsg is absent and when it is JSON null, so
                    // err_msg is replaced only by a real value.
                    if(!jObject.isNull("errMsg")){
                        err_msg = jObject.getString("errMsg");    
                    }
                    // A missing or non-integer err makes getInt throw, which the catch turns into
                    // 100. An err of zero or below falls through to the success return.
                    return jObject.getInt("err");             
                }

            } catch (Exception e) {
                return 100;
            }

            return 0;
        }

    }// ended async
}
