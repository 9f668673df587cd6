/*
 * Search screen of the third tab. Submitting non-blank text stores it through DBAdapter.addWord
 * and opens SearchList inside Tab3.group, with the keyword as both extra and view tag. Three radio
 * buttons switch one shared adapter between recomArr, realArr and latelyArr. latelyArr is read
 * from the local database and is the only list shown with a footer delete button.
 * NetworkGetVersion posts to the server on create and on every resume, fills recomArr and realArr
 * from the reply, and then calls refresh, which re-reads the database and re-applies the list for
 * the current radio choice.
 */
package com.solberio.allilocal.tab3;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.R;
import com.solberio.allilocal.common.Log;
import com.solberio.allilocal.db.DBAdapter;
import com.solberio.allilocal.manager.CustomHttpClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;

public class Search extends Activity {
	private SearchWordAdapter adapter;
	private View footerButton;
	private ListView listView;
	private DBAdapter dbAdapter = null;
	/**
	 * Trimmed text of the last submitted search.
	 */
	private String keyword = "";
	/**
	 * Rows built from the server reply are one-element arrays, while latelyArr rows hold cursor
	 * column 1 and then column 0.
	 */
	private ArrayList<String[]> recomArr = new ArrayList<String[]>();
	private ArrayList<String[]> realArr = new ArrayList<String[]>();
	private ArrayList<String[]> latelyArr = new ArrayList<String[]>();
	/**
	 * Id of the checked radio button; it stays -1 until the first check, which onCreate triggers
	 * before any refresh can run.
	 */
	private int checkIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		final EditText editText = (EditText) findViewById(R.id.search_edit);
		editText.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter acts on key release and clicks the search button. Returning false lets the
				// EditText still receive the key.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						findViewById(R.id.search_btn).performClick();
					}
				}
				return false;
			}
		});

		findViewById(R.id.search_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty or whitespace-only input shows a toast and starts nothing.
				if (editText.getText().toString().trim().equals("")) {
					Toast.makeText(getApplicationContext(), "검색어를 입력해 주세요.", Toast.LENGTH_SHORT).show();
				} else {
					// The soft keyboard is hidden only when some view has focus, because its
					// window token is needed.
					if (getCurrentFocus() != null) {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					}

					keyword = editText.getText().toString().trim();
					if (dbAdapter == null) {
						dbAdapter = DBAdapter.openDatabase(Search.this);
					}
					Log.i(getPackageName(), " in or up >> " + dbAdapter.addWord(keyword));

					Bundle bundle = new Bundle();
					bundle.putString("keyword", keyword);
					Intent i = new Intent(Search.this, SearchList.class);
					i.putExtras(bundle);
					// The child runs under the fixed id "SearchList". Its decor view carries the
					// keyword as its tag into Tab3.replaceView.
					Window w = Tab3.group.getLocalActivityManager().startActivity("SearchList", i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
					View view = w.getDecorView();
					view.setTag(keyword);
					Tab3.group.replaceView(view);
				}
			}
		});

		if (dbAdapter == null) {
			dbAdapter = DBAdapter.openDatabase(Search.this);
		}

		// An empty cursor leaves latelyArr as the empty list it was initialised with.
		Cursor c = dbAdapter.selectSearchWordList();
		if (c.getCount() > 0) {
			c.moveToFirst();
			latelyArr = new ArrayList<String[]>();
			do {
				String[] tmp = new String[] { c.getString(1), c.getString(0) };
				latelyArr.add(tmp);
			} while (c.moveToNext());
		}

		listView = (ListView) findViewById(R.id.wordList);
		// The footer is inflated once and reused, and it is attached only while the third list is
		// shown.
		footerButton = getLayoutInflater().inflate(R.layout.search_bottom, null);
		footerButton.findViewById(R.id.del_btn).setOnClickListener(clickListener);

		adapter = new SearchWordAdapter(Search.this, new ArrayList<String[]>());
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);

		RadioGroup rg = (RadioGroup) findViewById(R.id.search_group);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				checkIndex = checkedId;
				// The first two choices drop the footer and clear delLock, then point the adapter
				// at the matching array.
				if (checkedId == R.id.search_word1) {
					clearFooter();
					adapter.setDelLock(false);
					adapter.setArr(recomArr);
					adapter.notifyDataSetChanged();
				} else if (checkedId == R.id.search_word2) {
					clearFooter();
					adapter.setDelLock(false);
					adapter.setArr(realArr);
					adapter.notifyDataSetChanged();
				} else if (checkedId == R.id.search_word3) {

					// The footer goes in only when there are stored words; the adapter is set
					// again after addFooterView so the list picks up the footer.
					if (latelyArr.size() > 0) {
						listView.addFooterView(footerButton);
						listView.setAdapter(adapter);
					}

					adapter.setDelLock(true);
					adapter.setArr(latelyArr);
					adapter.notifyDataSetChanged();
				}
			}
		});

		// Checking the first button fires the listener above, which sets checkIndex and shows
		// recomArr. That list stays empty until the fetch finishes.
		rg.check(R.id.search_word1);

		// onResume starts another fetch, so a fresh screen runs two requests.
		new NetworkGetVersion().execute();
	}

	public void clearFooter() {
		if (listView.getFooterViewsCount() > 0) {
			listView.removeFooterView(footerButton);
		}
	}

	/**
	 * Fills the field and drives the same path as a button click, including the blank-text check.
	 */
	public void setSeach(String text) {
		EditText editText = (EditText) findViewById(R.id.search_edit);
		editText.setText(text);
		findViewById(R.id.search_btn).performClick();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		// 뒤로가기 버튼 눌럿을때 조건 처리
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is handed to the parent, which must be a Tab3, and is consumed here.
			Tab3 parentTab = (Tab3) getParent();
			parentTab.onBackPressed();

			result = true;
		} else
			result = super.onKeyDown(keyCode, event);

		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.i(getPackageName(), "Search onResume()");

		new NetworkGetVersion().execute();

	}

	/**
	 * Runs after a successful fetch. The adapter is emptied first, then latelyArr is rebuilt from
	 * the database, and then the array matching checkIndex is reattached. When the database
	 * returns no rows, latelyArr keeps its previous contents.
	 */
	public void refresh() {
		if (dbAdapter == null) {
			dbAdapter = DBAdapter.openDatabase(Search.this);
		}

		findViewById(R.id.wordList).requestFocus();

		Cursor c = dbAdapter.selectSearchWordList();

		adapter.setArr(new ArrayList<String[]>());
		adapter.notifyDataSetChanged();

		if (c.getCount() > 0) {
			c.moveToFirst();
			latelyArr = new ArrayList<String[]>();
			do {
				String[] tmp = new String[] { c.getString(1), c.getString(0) };
				latelyArr.add(tmp);
			} while (c.moveToNext());
		}

		RadioGroup rg = (RadioGroup) findViewById(R.id.search_group);
		rg.check(checkIndex);

		if (checkIndex == R.id.search_word1) {
			adapter.setArr(recomArr);
		} else if (checkIndex == R.id.search_word2) {
			adapter.setArr(realArr);
		} else if (checkIndex == R.id.search_word3) {
			adapter.setArr(latelyArr);
		}
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onBackPressed() {
		getParent().onBackPressed();
	}

	/**
	 * The footer delete button clears the stored words through DBAdapter and empties latelyArr. It
	 * also removes the footer, keeping delLock on because the third list is still showing.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.del_btn) {
				if (dbAdapter == null) {
					dbAdapter = DBAdapter.openDatabase(Search.this);
				}

				dbAdapter.delSearchWord();
				latelyArr = new ArrayList<String[]>();

				clearFooter();

				adapter.setDelLock(true);
				adapter.setArr(latelyArr);
				adapter.notifyDataSetChanged();

			}
		}
	};

	/**
	 * Fetches the two server word lists; the reply array is kept in data for onPostExecute.
	 */
	private class NetworkGetVersion extends AsyncTask<String, String, Integer> {

		private JSONArray data;

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Returns 0 on success, the server's positive err value, or 100 for any exception during
		 * the request or parsing.
		 */
		private Integer getVersion() {
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				// Limits the connection attempt to 10 seconds; a timeout ends in the catch and
				// returns 100.
				http_client.getParams().setParameter("http.connection.timeout", 10000);
				String url = ILocalSingleton.svr_url + "/api/get_rw.php";

				HttpPost http_post = new HttpPost(url);

				HttpResponse response = http_client.execute(http_post);
				// Reads the entire UTF-8 body line by line into one string before parsing it as a
				// JSON object.
				BufferedReader in = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = in.readLine()) != null) {
					sb.append(line + "\n");
				}
				JSONObject jObject = new JSONObject(sb.toString());

				if (jObject.getInt("err") > 0) {
					return jObject.getInt("err");
				}

				data = jObject.getJSONArray("ret");

			} catch (Exception e) {
				Log.i("errr version", "" + e);
				return 100;
			}
			return 0;
		}

		@Override
		protected Integer doInBackground(String... params) {
			return getVersion();
		}

		@Override
		// 완료되었을 때 부르는 메서드
		protected void onPostExecute(Integer result) {
			// A result of 100 is dropped with no message, any other positive code shows a toast,
			// and 0 parses the two lists. For example, ret [["a","b"],["c"]] gives recomArr
			// {["a"],["b"]} and realArr {["c"]}.
			if (result == 100) {
			} else if (result > 0) {
				Toast t = Toast.makeText(getApplicationContext(), "네트워크 문제로 실패했습니다. 잠시후 다시 시도하세요.", Toast.LENGTH_SHORT);
				t.show();
			} else if (result == 0) {
				try {
					recomArr = new ArrayList<String[]>();
					JSONArray recom = data.getJSONArray(0);
					for (int i = 0; i < recom.length(); i++) {
						String one = recom.getString(i);
						String[] tmp = new String[] { one };
						recomArr.add(tmp);
					}
					realArr = new ArrayList<String[]>();
					JSONArray real = data.getJSONArray(1);
					for (int i = 0; i < real.length(); i++) {
						String one = real.getString(i);
						String[] tmp = new String[] { one };
						realArr.add(tmp);
					}
				} catch (Exception e) {
				}
				// Runs even if parsing failed partway, so whatever was parsed is shown.
				refresh();
			}
		}

	}
}
