/*
 * Shows one image fetched by the id passed in the launching intent's img_id extra, in a
 * ViewTouchImage. onCreate inflates the layout and then starts HttpNetworkImage. That task's
 * onPreExecute shows the progress bar, and doInBackground downloads and decodes the bitmap off the
 * UI thread into the task's image field. onPostExecute then hides the bar and reveals the image
 * only when the fetch returned true.
 */
package com.solberio.allilocal;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.solberio.allilocal.manager.CustomHttpClient;
import com.solberio.allilocal.view.ViewTouchImage;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class ILocalImageView extends Activity
{
	ViewTouchImage img_view;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.image_view);
    	
    	img_view = (ViewTouchImage)findViewById(R.id.img);
    	img_view.setCenterBoolean(true);
        
        // getExtras() must be non-null and must carry img_id, which reaches doInBackground as
        // params[0].
        new HttpNetworkImage().execute(getIntent().getExtras().getString("img_id"));
    }
	
	@Override
	public void setContentView(int layoutResID) {
		// Inflates the layout with no parent and hands the view to the View overload, so this
		// override does not call itself.
		View mContentView = LayoutInflater.from(this).inflate(layoutResID, null);
		setContentView(mContentView);
	}
    
    private class HttpNetworkImage extends AsyncTask<String, String, Boolean>{
    	
    	private String img_id;
    	private BitmapDrawable image;
    	private ProgressBar dialog;
		
		@Override
		protected Boolean doInBackground(String... params) {
			img_id = params[0];
			
			return httpImageGet(img_id);
		}
		
		@Override
        protected void onPostExecute(Boolean result) {
			dialog.setVisibility(View.GONE);
			
			if(result)
			{
				img_view.setVisibility(View.VISIBLE);
				img_view.setImageDrawable(image); 
			}
        }
		
		@Override
        protected void onPreExecute() {
			
			dialog = (ProgressBar)findViewById(R.id.progressBar2);
			dialog.setVisibility(View.VISIBLE);

        }
		
		private Boolean httpImageGet(String img_id)
		{
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				// The request URL is ci_img_url followed by ?type=n&img_id= and the id. For
				// example, id 42 gives get_ci_image.php?type=n&img_id=42.
				HttpGet http_get = new HttpGet(ILocalSingleton.ci_img_url+"?type=n&img_id="+img_id); 
				
				HttpResponse response = http_client.execute(http_get);
				HttpEntity entityResponse = response.getEntity();
				
				InputStream ist = entityResponse.getContent();
				
				image = new BitmapDrawable(BitmapFactory.decodeStream(ist));
						
				ist.close();
		     	
		        }catch (MalformedURLException e) {
		        	return false;
		        }catch (IOException e) {
		        	return false;
		        }
		        
		        return true;
		}
       
    }
}
