/*
 * Fetches bitmaps by URL for ImageViews. download records the view's latest URL and serves from
 * the LRU cache when it can; otherwise it clears the view and starts a DownloadTask. The task
 * decodes on a pool thread, caches the result on the UI thread, and sets it only if the view still
 * wants that URL. requested and cache are static and shared by every caller.
 */
package com.solberio.allilocal.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Loads an image URL into an ImageView off the UI thread. List rows are recycled, so each view
 * remembers the last URL asked for it, and a finished download is shown only if it is still that
 * URL. Decoded bitmaps are kept in a small memory cache.
 */
public class ImageDownloader {

	/**
	 * Weak keys let views that are gone drop out of the map.
	 */
	private static final Map<ImageView, String> requested = new WeakHashMap<ImageView, String>();

	private static final LruCache<String, Bitmap> cache =
			new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	/**
	 * Must be called on the UI thread.
	 */
	public static void download(String url, ImageView imageView) {
		// Recorded before the cache check, so a slower download still pending for this view cannot
		// replace this image.
		requested.put(imageView, url);

		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}

		// Clears the old picture, so a recycled row does not show another URL's image while
		// loading.
		imageView.setImageDrawable(null);
		new DownloadTask(url, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static class DownloadTask extends AsyncTask<Void, Void, Bitmap> {
		private final String url;
		private final ImageView imageView;

		DownloadTask(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
				http_client.getParams().setParameter("http.connection.timeout", 10000);
				HttpResponse response = http_client.execute(new HttpGet(url));
				byte[] data = EntityUtils.toByteArray(response.getEntity());

				return BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Failures are not cached, so the next download() of that URL tries again.
			if (bitmap == null)
				return;

			cache.put(url, bitmap);
			if (url.equals(requested.get(imageView)))
				imageView.setImageBitmap(bitmap);
		}
	}
}
