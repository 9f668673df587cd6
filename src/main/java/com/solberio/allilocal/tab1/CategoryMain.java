/*
 * Lists the top-level categories from the local SQLite table as image buttons, grouped three per
 * ListView row. Tapping a button opens CategorySub for that category inside Tab1.group, replacing
 * any instance already there. Like the web-based category screen, it also shows the pending shared
 * notice once and starts a thread that polls for the terms text.
 */
package com.solberio.allilocal.tab1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;

import java.util.ArrayList;

public class CategoryMain extends Activity {
	
	/**
	 * Each inner list is one ListView row holding up to three {id, img_id, name} arrays.
	 */
	private ArrayList< ArrayList<String[]>> categoryArr = new ArrayList<ArrayList<String[]>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.category_main);
		
		//category--------------------------------------------------------------------------------------------------------
		SQLiteDatabase db;
		db = openOrCreateDatabase( "iLocal_zip.sqlite", MODE_PRIVATE, null);
		Cursor cs = db.rawQuery("select id, img_id, name from t_comp_cat_main", null);
		// The cursor is registered with the activity but also closed explicitly below, once the
		// rows have been copied.
		startManagingCursor(cs);
		
		// rows of up to three categories each
		ArrayList<String[]> categorys = new ArrayList<String[]>();
		if (cs.moveToFirst()) {
			do {
				String[] category = {cs.getString(0).trim(), cs.getString(1).trim(), cs.getString(2).trim()};
				categorys.add(category);
				// A row is closed as soon as it holds three items. Seven categories give rows of
				// 3, 3 and 1, and the partial last row is added after the loop.
				if (categorys.size() > 2) {
					categoryArr.add(categorys);
					categorys = new ArrayList<String[]>();
				}
			} while (cs.moveToNext());
			if (categorys.size() > 0) {
				categoryArr.add(categorys);
			}
		}
		cs.close();
		db.close();
		
		ListView listView = (ListView)findViewById(R.id.listView);
		BaseAdapter adapter = new CategoryMainAdapter(this, categoryArr);

		listView.setAdapter(adapter);
		listView.setDividerHeight(0);
		
		showNotice();
		showTerms();
	}
	
	/**
	 * Reads and clears the shared notice, so it is shown once; the dialog uses Tab1.group as its
	 * context because this screen is embedded in that group.
	 */
	private void showNotice(){
		String message = ILocalSingleton.getInstance().notice;
		ILocalSingleton.getInstance().notice = null;
		if (message != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(Tab1.group);
					builder.setTitle(R.string.alert_notice)
					.setMessage( message ).setCancelable(false)
			           .setPositiveButton("확인", new DialogInterface.OnClickListener() {
			                   public void onClick(DialogInterface dialog, int id) {
			              	  dialog.dismiss();
			        }
			    });
			AlertDialog alert = builder.create();
			alert.show();
		}
		
	}
	
	/**
	 * A background thread checks the shared terms field every second. It shows a non-empty value
	 * other than "OK" once through the main-thread handler and sets the field to "OK". On the next
	 * pass it clears the field and exits; a null or empty field keeps it polling.
	 */
	private void showTerms(){
		
		final Handler handler = new Handler();//핸들러를 통한 UI처리
		Runnable runnable = new Runnable(){
					public void run() {
						while (true) {
							final String message = ILocalSingleton.getInstance().terms;
							
							if (message != null && message.equals("OK")) {
								ILocalSingleton.getInstance().terms = null;
								return;
							}
							
							if (message != null && !message.equals("")) {
								ILocalSingleton.getInstance().terms = "OK";
								// terms 출력
								handler.post(new Runnable() {
					                  public void run() {
					        	  				AlertDialog.Builder builder = new AlertDialog.Builder(Tab1.group);
					        	  				builder.setTitle("위치기반서비스 이용약관")
												.setMessage( message ).setCancelable(false)
						        	           .setPositiveButton("확인", new DialogInterface.OnClickListener() {
						        	                   public void onClick(DialogInterface dialog, int id) {
						        	              	  dialog.dismiss();
						        	        }
						        	    });
						        	AlertDialog alert = builder.create();
						        	alert.show();
												
					                    }
					                  });
								
							}
							
							try {
								Thread.sleep(1000); //1초당 한번씩
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
		};
		  Thread t = new Thread(runnable);
		  t.start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	/**
	 * Back always goes to the tab group; the default Activity handling is not called.
	 */
	@Override
	public void onBackPressed() {
		
			Tab1.group.back();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			Log.i(getPackageName(), "Category onActivityResult");
			Log.i(getPackageName(), "resultCode >> "+resultCode);
			Log.i(getPackageName(), "Activity.RESULT_OK >> "+RESULT_OK);
		
	}
	
	/***
	 *  Category Adapter
	 */
	private class CategoryMainAdapter extends BaseAdapter {
		
		/**
		 * Caches the three image slots of a row layout so recycled rows skip the lookups.
		 */
		class CategoryHolder {
			ImageView item1;
			ImageView item2;
			ImageView item3;
		}
		
		private Context context;
		/**
		 * Holds the caller's list itself, as assigned in the constructor, so the adapter sees the
		 * activity's rows.
		 */
		private ArrayList<ArrayList<String[]>> arr = new ArrayList<ArrayList<String[]>>();
		
		private CategoryMainAdapter(Context context, ArrayList<ArrayList<String[]>> arr) {
			this.context = context;
			this.arr = arr;
		}
		
		@Override
		public int getCount() {
			return arr.size();
		}

		@Override
		public Object getItem(int position) {
			return arr.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Tags each visible image with its {id, img_id, name} array and sets its background to the
		 * drawable whose name is img_id. Slots beyond the row's size keep stale tags from
		 * recycling but are made INVISIBLE, so they still take space and cannot be seen or tapped.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CategoryHolder holder;
			if (convertView == null) {
				holder = new CategoryHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.category_main_item, null);
				holder.item1 = (ImageView)convertView.findViewById(R.id.category_main_item1);
				holder.item2 = (ImageView)convertView.findViewById(R.id.category_main_item2);
				holder.item3 = (ImageView)convertView.findViewById(R.id.category_main_item3);
				convertView.setTag(holder);
			}else {
				holder = (CategoryHolder)convertView.getTag();
			}
			ArrayList<String[]> categoryArr = arr.get(position);
			for (int i = 0; i < categoryArr.size(); i++) {
				String[] item = categoryArr.get(i);
				if (i == 0) {
					holder.item1.setTag(item);
					holder.item1.setBackgroundResource(context.getResources().getIdentifier(item[1], "drawable", "com.solberio.allilocal"));
				}else if (i == 1) {
					holder.item2.setTag(item);
					holder.item2.setBackgroundResource(context.getResources().getIdentifier(item[1], "drawable", "com.solberio.allilocal"));
				}else if (i == 2) {
					holder.item3.setTag(item);
					holder.item3.setBackgroundResource(context.getResources().getIdentifier(item[1], "drawable", "com.solberio.allilocal"));
				}
			}
			
			if (categoryArr.size() == 1) {
				holder.item1.setVisibility(View.VISIBLE);
				holder.item2.setVisibility(View.INVISIBLE);
				holder.item3.setVisibility(View.INVISIBLE);
			}else if (categoryArr.size() == 2) {
				holder.item1.setVisibility(View.VISIBLE);
				holder.item2.setVisibility(View.VISIBLE);
				holder.item3.setVisibility(View.INVISIBLE);
			}else if (categoryArr.size() == 3) {
				holder.item1.setVisibility(View.VISIBLE);
				holder.item2.setVisibility(View.VISIBLE);
				holder.item3.setVisibility(View.VISIBLE);
			}
			
			holder.item1.setOnClickListener(clickListener);
			holder.item2.setOnClickListener(clickListener);
			holder.item3.setOnClickListener(clickListener);
			
			return convertView;
		}
		
		/**
		 * Shared by every image slot; the category comes from the tapped view's tag, index 0 as
		 * the id and index 2 as the name.
		 */
		private View.OnClickListener clickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String[] _id;
				_id = (String[])v.getTag();
				
				Bundle bundle = new Bundle();
				bundle.putString("category_id", _id[0]);
				bundle.putString("category_name", _id[2]);
				
				Intent i = new Intent(CategoryMain.this, CategorySub.class);
				i.putExtras(bundle);
				
				// Any existing CategorySub is destroyed first, so the new extras reach a fresh
				// instance instead of a reused one.
				if (Tab1.group.getLocalActivityManager().getActivity("CategorySub") != null) {
					Tab1.group.getLocalActivityManager().destroyActivity("CategorySub", true);
				}
				View tab = Tab1.group.getLocalActivityManager().startActivity("CategorySub",	i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).getDecorView();
	    		String subName = _id[2];
				// An empty category name is replaced by a fixed fallback label before tagging the
				// view handed to the group.
				if (subName.equals("")) {
					subName = "전체";
				}
			    tab.setTag(subName);
			    Tab1.group.replaceView(tab);
			}
		};
		
	}
}
