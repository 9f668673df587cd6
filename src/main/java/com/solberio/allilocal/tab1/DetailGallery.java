/*
 * Shows a horizontal gallery of pictures fetched from the image server, one per id in a JSON array
 * that another screen places in ILocalSingleton. onCreate takes that array and starts one
 * HttpNetworkImage task per id. Each finished task appends its picture to image_list on the UI
 * thread and replaces the Gallery's adapter, so the gallery grows as downloads finish.
 * onBackPressed cancels all pending tasks, and onSaveInstanceState keeps the id array for a
 * recreated screen.
 */
package com.solberio.allilocal.tab1;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.CustomHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;

public class DetailGallery extends Activity {

	/**
	 * Every started download is kept here so that onBackPressed can cancel it.
	 */
	private ArrayList<AsyncTask<String, String, Boolean>> task_list;
	/**
	 * Filled on the UI thread in the order downloads finish, not in json_list order, and read
	 * directly by ImageAdapter.
	 */
	private ArrayList<BitmapDrawable> image_list;
	private JSONArray json_list;
	private Gallery  gallery;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_gallery);

		task_list = new ArrayList<AsyncTask<String, String, Boolean>>();
		image_list = new ArrayList<BitmapDrawable>();

		// The list is taken from the singleton and then cleared there, so it is used by one screen
		// only. It must be set before this activity starts, because the loop below reads its
		// length. A recreated screen takes it back from its saved state.
		json_list = ILocalSingleton.getInstance().gallery_list;
		ILocalSingleton.getInstance().gallery_list = null;
		try {
			if (savedInstanceState != null)
				json_list = new JSONArray(savedInstanceState.getString("gallery_list"));
		} catch (JSONException e) {
		}

		// Reference the Gallery view	
		gallery = (Gallery) findViewById(R.id.gallery1);


		AsyncTask<String, String, Boolean> task;
		for (int i=0;i<json_list.length();i++) {
			try {
				// params[0] is the image id and params[1] the position as a string, which
				// doInBackground parses back to an int.
				task = new HttpNetworkImage().execute(json_list.getString(i), ""+i);
				task_list.add(task);

			} catch (JSONException e1) {
			}
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("gallery_list", json_list.toString());
	}

	@Override
	public void onBackPressed() {

		for (int i=0;i<task_list.size();i++) {
			// cancel(true) interrupts a running download, and AsyncTask does not call
			// onPostExecute for a cancelled task, so no picture is added after leaving.
			task_list.get(i).cancel(true);
		}
		task_list.clear();

		super.onBackPressed();
	}

	/**
	 * Downloads one picture on a worker thread into the field image, which onPostExecute then
	 * hands to the gallery on the UI thread.
	 */
	private class HttpNetworkImage extends AsyncTask<String, String, Boolean>{

		private BitmapDrawable image;
		private int index;
		private String img_id;
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... params) {
			img_id = params[0];
			index = Integer.parseInt(params[1]);
			return httpImageGet(img_id);
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if(result == false){
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_SHORT);
				toast.show();
			}
			else{

				image_list.add(image);
				// A new adapter is set after each picture, so the gallery re-reads image_list:
				// after the third success getCount returns 3.
				gallery.setAdapter(new ImageAdapter(DetailGallery.this));
			}

		}

		private Boolean httpImageGet(String img_id){
			HttpResponse response = null;
			try {

				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				// The id is appended as a query value, e.g. id 42 requests c_img_url +
				// "?type=n&img_id=42".
				HttpGet http_get = new HttpGet(ILocalSingleton.c_img_url+"?type=n&img_id="+img_id);
				response = http_client.execute(http_get);

				HttpEntity entityResponse = response.getEntity();
				InputStream ist =  entityResponse.getContent();
				image = new BitmapDrawable(BitmapFactory.decodeStream(ist));
				ist.close();

			} catch (MalformedURLException err) {
				// Both exception cases return false, which makes onPostExecute show the network
				// error toast instead of adding a picture.
				return false;
			} catch (IOException err) {
				return false;
			}
			return true;
		}


	}

	private class ImageAdapter extends BaseAdapter {

		private int itemBackground;
		private Context context;


		private ImageAdapter(Context contex) {
			context = contex;
			// Styled attributes come from the enclosing activity's theme, and index 0 becomes the
			// item background; getResourceId falls back to 0 when the attribute is unset.
			TypedArray attr = obtainStyledAttributes(R.styleable.menu_title);
			itemBackground = attr.getResourceId(0, 0);
			attr.recycle();
		}

		@Override
		public int getCount() {			
			return image_list.size();
		}

		@Override
		public Object getItem(int position) {
			return image_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView image_view;
			// A fresh ImageView is built for every position; convertView is not reused.
			image_view = new ImageView(context);
			image_view.setImageDrawable(image_list.get(position));
			image_view.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
			image_view.setBackgroundResource(itemBackground);

			return image_view;

		}

	}

}
