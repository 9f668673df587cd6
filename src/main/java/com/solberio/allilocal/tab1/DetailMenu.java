/*
 * Shows a company's menu as a grid of pictures with a row of sub-menu tabs above it. onCreate
 * takes the tab titles from ILocalSingleton and starts NetworkMenuList, which posts the intent's
 * c_id to the menu API and stores the returned array in menu_list. On success it builds the tabs,
 * shows the whole list and starts one HttpNetworkImage per item with an image id. Each picture is
 * stored in its item's JSONObject under src_image, and the grid is redrawn from
 * selected_menu_list. A tab filters menu_list into selected_menu_list, and tapping a picture opens
 * DetailMenuInside, after which onResume redraws the chosen list.
 */
package com.solberio.allilocal.tab1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.manager.CustomHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailMenu extends Activity {


	GridView grid_view;
	/**
	 * Index 0 holds the marker of the first tab and index i+1 the marker of title i; the click
	 * handlers rely on this offset.
	 */
	private ArrayList<ImageView> view_list;
	/**
	 * Full list from the server; its JSONObjects also carry the downloaded pictures under
	 * src_image, so filtered lists built from the same objects see those pictures too.
	 */
	private JSONArray menu_list;
	/**
	 * The list currently shown in the grid; onResume and each finished image redraw from it.
	 */
	private JSONArray selected_menu_list;
	private JSONArray menu_title_list;
	private Boolean is_back = false;
	private Boolean is_first_loading;

	/**
	 * Kept only so onDestroy can cancel the menu request; the image tasks are not stored here.
	 */
	AsyncTask networkMenuList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_menu);
		Log.e("LDS", "onCreate");


		// Titles are handed over through the singleton and cleared there after reading. A recreated
		// screen takes them back from its saved state.
		menu_title_list = ILocalSingleton.getInstance().menu_title_list;
		ILocalSingleton.getInstance().menu_title_list = null;
		try {
			if (savedInstanceState != null)
				menu_title_list = new JSONArray(savedInstanceState.getString("menu_title_list"));
		} catch (JSONException e) {
		}
		is_first_loading = true;

		view_list = new ArrayList<ImageView>();
		grid_view = (GridView)findViewById(R.id.grid_view);
		// The tabs and grid stay empty until this request succeeds, because makeButton and
		// showMenu are called only from its onPostExecute.
		networkMenuList =  new NetworkMenuList().execute("GetMenuList");

	}

	@Override
	protected void onResume() {
		super.onResume();

		// onResume also runs right after onCreate, but is_back is still false then, so nothing is
		// drawn before the data arrives.
		if(is_back){

			is_back = false;
			showMenu(selected_menu_list);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("menu_title_list", menu_title_list.toString());
	}

	@Override
	protected void onDestroy() {
		try {
			networkMenuList.cancel(true);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Builds the tab row inside menu_title_layout: first a tab for the whole list, then one per
	 * title.
	 */
	private void makeButton(){

		LinearLayout layout = (LinearLayout) findViewById(R.id.menu_title_layout);
		View view = LayoutInflater.from(this).inflate(R.layout.detail_menu_title, null);
		TextView btn1 =  (TextView) view.findViewById(R.id.title);
		ImageView img = (ImageView) view.findViewById(R.id.image);
		img.setVisibility(View.VISIBLE);
		// Clearing before the first add keeps the first tab's marker at index 0.
		view_list.clear();
		view_list.add(img);
		btn1.setText("전체");
		btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Iterator<ImageView> itr = view_list.iterator();
				while (itr.hasNext())
				{
					itr.next().setVisibility(View.INVISIBLE);
				}
				view_list.get(0).setVisibility(View.VISIBLE);
				
				// Going back to the full list also makes later image redraws and onResume show
				// every item.
				selected_menu_list = menu_list;
				showMenu(menu_list);
				
			}
		});
		layout.addView(view);




		// One tab per entry of menu_title_list. The separator line is hidden on the tab of the last
		// title.
		for (int i=0;i<menu_title_list.length();i++) {

			view = LayoutInflater.from(this).inflate(R.layout.detail_menu_title, null);
			ImageView img1 = (ImageView) view.findViewById(R.id.image);
			// The marker is added before the title is read, so a title that fails below still
			// holds its slot: if title 2 has no sub_menu, view_list still has its marker at index
			// 3 and the offset for later tabs holds.
			view_list.add(img1);
			TextView btn =  (TextView) view.findViewById(R.id.title);
			if(i==menu_title_list.length()-1){
				ImageView img1_2 = (ImageView) view.findViewById(R.id.menu_line);
				img1_2.setVisibility(View.GONE);
			}

			try {
				JSONObject c = menu_title_list.getJSONObject(i);		
				btn.setText(c.getString("sub_menu"));
			} catch (JSONException e1) {
				// Skipping here also skips setTag, the listener and addView, so that title gets no
				// visible tab.
				continue;
			}
			// The tag is the title's position; the handler finds its marker at index + 1.
			btn.setTag(i);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					String menu_id;
					Integer index = (Integer) v.getTag();

					Iterator<ImageView> itr = view_list.iterator();
					while (itr.hasNext())
					{
						itr.next().setVisibility(View.INVISIBLE);
					}
					view_list.get(index+1).setVisibility(View.VISIBLE);
					try {
						JSONObject c = menu_title_list.getJSONObject(index);
						menu_id=c.getString("sub_id");
					} catch (JSONException e) {
						return;
					}

					// Keeps items whose tab_menu_id equals the tab's sub_id, ignoring case: sub_id
					// "5" keeps items with tab_menu_id "5"; items without tab_menu_id are skipped.
					selected_menu_list = new JSONArray();
					for (int i=0;i<menu_list.length();i++) {
						String menu_id2;
						try {
							JSONObject c = menu_list.getJSONObject(i);
							menu_id2=c.getString("tab_menu_id");
						} catch (JSONException e1) {
							continue;
						}

						if(menu_id.equalsIgnoreCase(menu_id2)){
							try {
								selected_menu_list.put(menu_list.getJSONObject(i));
							} catch (JSONException e) {
							}
						}
					}


					showMenu(selected_menu_list);
				}

			});

			layout.addView(view);
		}

	}

	private void showMenu(JSONArray list){
		// A new adapter is set each time, so the grid is rebuilt entirely from the given list.
		grid_view.setAdapter(new ImageAdapter(this, list));  
	}

	private class ImageAdapter extends BaseAdapter {
		private Context context;
		/**
		 * Shadows the outer menu_list; positions in this adapter index the list it was given,
		 * which may be a filtered one.
		 */
		private JSONArray menu_list;
		
		private LayoutInflater mInflater;

		private ImageAdapter(Context context, JSONArray menu_list) {
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
			this.menu_list = menu_list;
		}
		class ViewHolder {
			ImageView imageView;
			TextView menu_title;
			TextView menu_price;
		}
		@Override
		public int getCount() {

			return menu_list.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Cells are reused: a new cell gets its views looked up once and stored in a
			// ViewHolder tag, and a recycled cell reads them back from the tag.
			if (convertView == null) {  

				convertView = mInflater.inflate(R.layout.detail_menu_grid, null);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.grid_img1);
				holder.menu_title = (TextView) convertView.findViewById(R.id.menu_title);
				holder.menu_price = (TextView) convertView.findViewById(R.id.menu_price);
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			
			JSONObject json = null;
			try {
				json = menu_list.getJSONObject(position);
			} catch (JSONException e1) {
			}

			try {

				// src_image holds the BitmapDrawable stored by HttpNetworkImage. It is missing
				// until that download finishes, which throws JSONException and clears the picture
				// a recycled cell still shows.
				holder.imageView.setBackgroundDrawable((Drawable) json.get("src_image"));
			} catch (JSONException e) {
				holder.imageView.setBackgroundDrawable(null);
			}


			// The position tag lets the click handler pick the item from this adapter's list.
			holder.imageView.setTag(position);
			holder.imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Integer index = (Integer) v.getTag();
					Bundle bundle = new Bundle();
					try {
						// If any of name, price, comment or _id is missing, the handler returns
						// without opening the detail screen.
						bundle.putString("title", menu_list.getJSONObject(index).getString("name"));
						bundle.putString("price", menu_list.getJSONObject(index).getString("price"));
						bundle.putString("comment", menu_list.getJSONObject(index).getString("comment").trim());
						bundle.putString("_id", menu_list.getJSONObject(index).getString("_id"));
						// The image is passed through the singleton because this Bundle carries
						// only strings. An item without src_image opens with no picture.
						ILocalSingleton.getInstance().detail_menu_image = (BitmapDrawable) menu_list.getJSONObject(index).opt("src_image");

					} catch (JSONException e) {
						return;
					}
					Intent i = new Intent(DetailMenu.this, DetailMenuInside.class);
					i.putExtras(bundle);
					// Set before starting the detail screen so that onResume, on return, redraws
					// selected_menu_list with any pictures that finished meanwhile.
					is_back = true;
					DetailMenu.this.startActivity(i);
				}

			});

			 try {
				 // A missing name or price is shown as empty text, so a recycled cell does not
				 // keep the previous item's values.
				 holder.menu_title.setText(json.getString("name"));
			 } catch (JSONException e2) {
				 holder.menu_title.setText("");
			 }
			 try {
				 holder.menu_price.setText(json.getString("price"));
			 } catch (JSONException e2) {
				 holder.menu_price.setText("");
			 }
			
			return convertView;

		}

	}

	private class NetworkMenuList extends AsyncTask<String, String, Integer>{

		private ProgressBar pro_bar;

		@Override
		protected void onPreExecute() {
			pro_bar = (ProgressBar) findViewById(R.id.progressBar1);
		}

		@Override
		protected Integer doInBackground(String... params) {
			return getMenuList();
		}

		@Override
		protected void onPostExecute(Integer result) {

			// The progress bar is hidden whatever the result.
			pro_bar.setVisibility(View.GONE);
			Log.e("LDS", "result == 100"+result);
			// Result codes come from getMenuList: 0 is success, 100 is a failed request, an
			// unparsable reply or a null ret, and any other positive value is the server's err
			// field.
			if(result==100){
				Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_network_err, Toast.LENGTH_SHORT);
				toast.show();
				Log.e("LDS", "result == 100"+result);
			}
			else if(result>0){
				Toast toast = Toast.makeText(getApplicationContext(), "에러있다.", Toast.LENGTH_SHORT);
				toast.show();
			}
			else{

				
				makeButton();
				showMenu(menu_list);
				String img_id;
				for(int i=0;i<menu_list.length();i++){
					try {
						img_id = menu_list.getJSONObject(i).getString("image");
					} catch (JSONException e1) {
						continue;
					}
					// Items with an empty image id get no download; with ids only at items 0 and
					// 2, tasks start with positions "0" and "2".
					if(img_id.compareTo("")==0){
						continue;
					}
					// The position is passed as a string and parsed in doInBackground to find the
					// item that receives the picture.
					new HttpNetworkImage().execute(img_id, ""+i);
				}
			}

		}

		private Integer getMenuList(){

			HttpResponse response = null;
			try {

				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				// Sets a 10000 ms connection timeout on the client used for this request.
				http_client.getParams().setParameter("http.connection.timeout", 10000);
				HttpPost http_post = new HttpPost(ILocalSingleton.svr_url+"/api/get_company_menu_list.php");
				List<NameValuePair> name_value = new ArrayList<NameValuePair>();
				// Any failure here, including missing intent extras, lands in the catch below and
				// yields 100.
				name_value.add(new BasicNameValuePair("c_id", getIntent().getExtras().getString("c_id")));

				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(name_value, "UTF-8");
				http_post.setEntity(entityRequest);
				response = http_client.execute(http_post);

				// Reads the whole reply line by line into one string, joining the lines with
				// newlines, before parsing it as JSON.
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"),8);
				StringBuilder builder = new StringBuilder();

				for (String line = null; (line = reader.readLine()) != null;) {
					builder.append(line).append("\n");
				}
				JSONObject jObject = new JSONObject(builder.toString());
				// A reply without err throws JSONException, which also ends as 100.
				if(jObject.getInt("err")>0){
					return jObject.getInt("err");
				}
				if(jObject.isNull("ret")){
					return 100;
				}
				else{
					menu_list = jObject.getJSONArray("ret");
				}
				// Both fields are assigned on the worker thread before onPostExecute reads them on
				// the UI thread.
				selected_menu_list = menu_list;

			}
			catch (Exception e) {
				return 100;
			}
			return 0;
		}

	}

	/**
	 * Downloads one item's picture on a worker thread, then on the UI thread stores it in that
	 * item of menu_list and redraws the grid.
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
				Log.e("LDS", "result"+result);
			}
			else{

				try {
					// The picture goes into the shared JSONObject, so menu_list and any filtered
					// list holding that object both show it.
					menu_list.getJSONObject(index).put("src_image", image);
				} catch (JSONException e) {
				}
				// is_first_loading is only assigned in onCreate, so each finished image redraws
				// the list of the chosen tab.
				if(is_first_loading){
					
					showMenu(selected_menu_list);
				}
				
			}

		}

		private Boolean httpImageGet(String img_id){
			HttpResponse response = null;
			try {

				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				HttpGet http_get = new HttpGet(ILocalSingleton.c_img_url+"?type=n&img_id="+img_id);
				response = http_client.execute(http_get);

				HttpEntity entityResponse = response.getEntity();
				InputStream ist =  entityResponse.getContent();
				BitmapFactory.Options option =  new BitmapFactory.Options();
				// A sample size of 2 decodes at half width and height, a quarter of the pixels: an
				// 800x600 picture becomes 400x300.
				option.inSampleSize = 2;
				image = new BitmapDrawable(BitmapFactory.decodeStream(ist,null,option));
				ist.close();

			} catch (MalformedURLException err) {
				Log.e("LDS", "MalformedURLException  "+err);
				return false;
			} catch (IOException err) {
				Log.e("LDS", "IOException  "+err);
				return false;
			}
			Log.e("LDS", "httpImageGet true  ");
			return true;
		}


	}


}
