/*
 * Holds a category list for a SlidingDrawer and a request that registers a theme. SlidingAdapter
 * turns each row of the cursor cs into a button labelled with its first column, and tapping a
 * button closes slidingDrawer1. onTouchEvent closes an open drawer on any touch that reaches the
 * activity, and is_sliding_touch lets one touch pass. NetworkSetTheme posts a theme name and
 * finishes the activity once the server reports success.
 */
package com.solberio.allilocal.tab4;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.SlidingDrawer;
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

public class Sliding extends Activity {
	SlidingDrawer slidingDrawer1;
	SQLiteDatabase db;
	Cursor cs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
    
	/**
	 * Every method reads cs, so the cursor must be assigned and open before the adapter is built
	 * or the list is laid out.
	 */
	public class SlidingAdapter extends BaseAdapter {
	    private Context context;
	    private ArrayList<String> category_arr;
	    
		private SlidingAdapter(Context c) {
			context = c;
			category_arr = new ArrayList<String>();
			cs.moveToFirst();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        Button button = null;
	        if (convertView == null) {
	            button = new Button(context);
	            // Sizes are in pixels: 110 wide and 70 high, with 10 px of padding on each side.
	            button.setLayoutParams(new AbsListView.LayoutParams(110, 70));
	            button.setPadding(10, 10, 10, 10);
	            button.setTextSize(12f);
	        } else {
	            button = (Button) convertView;
	        }
	        
	        button.setId(position);
	        if(cs.moveToPosition(position)) {
	        	// Stores the label at the row's index in category_arr when the button is drawn.
	        	category_arr.add(position, cs.getString(0));
	        	button.setText(cs.getString(0));

	        	button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						slidingDrawer1.close();
					}
				});
	        }else{
	        	// If the cursor can't move to the position, null is returned instead of a view.
	        	button = null;
	        }
	        
	        return button;
		}
		
		@Override
		public int getCount() {
			// The list has as many rows as the cursor.
			return cs.getCount();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}
	}

    /**
     * When true, the next touch that reaches onTouchEvent only clears the flag and leaves the
     * drawer alone.
     */
    Boolean is_sliding_touch = false;
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// onCreate assigns no drawer (no layout holds one), so slidingDrawer1 may be null
		if(slidingDrawer1 != null && slidingDrawer1.isOpened() && !is_sliding_touch) {
			slidingDrawer1.close();
		}else if(is_sliding_touch) {
			is_sliding_touch = false;
		}
		
		return super.onTouchEvent(event);
	}
	
	/**
	 * Registers theme_name from params[0]. Result codes: 0 means success, a positive value is the
	 * server's err, and 100 means any exception or a reply that won't parse.
	 */
	private class NetworkSetTheme extends AsyncTask<String, String, Integer> {
		private String theme_name;
		private ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(Sliding.this, "", "테마를 등록중입니다. 잠시만 기다리세요...", true);
		}
	   
		@Override
		protected Integer doInBackground(String... params) {
			theme_name = params[0];
			return setTheme();
		}

		@Override
		protected void onPostExecute(Integer result) {
			dialog.cancel();
			
			if(result == 100) {
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_LONG);
				toast.show();
			}else if(result > 0) {
				Toast toast = Toast.makeText(getApplicationContext(), "에러있다.", Toast.LENGTH_LONG);
				toast.show();
			}else if(result == 0) {
				Toast toast = Toast.makeText(getApplicationContext(), "등록되었습니다.", Toast.LENGTH_LONG);
				toast.show();
				
				// Only success closes the activity; after an error it stays open.
				finish();
			}
		}
		
		private Integer setTheme() {
			try{
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				// Connection attempts stop after 10 seconds; a timeout ends as code 100.
				http_client.getParams().setParameter("http.connection.timeout", 10*1000);
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url + "/api/set_theme_checkin.php");
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
	    		// c_id is a constant, so every request registers the theme under the same id.
	    		name_value.add(new BasicNameValuePair("c_id", "4ec7194c7f8b9a8a4100009ce"));
	    		name_value.add(new BasicNameValuePair("theme", theme_name));
	    		
	    		UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");
	    		http_post.setEntity(entityRequest);
	    		
	    		HttpResponse response = http_client.execute(http_post);
	    		BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
	    		StringBuilder builder = new StringBuilder();
				
				while(true) {
					String line = reader.readLine();
					if (line == null) break;
					builder.append(line).append("\n");
				}
				JSONObject jObject = new JSONObject(builder.toString());
				
				if(jObject.getInt("err") > 0){
					return jObject.getInt("err");
				}	
			}catch (Exception e) {
				return 100;
			}
			return 0;
		}
	}
}
