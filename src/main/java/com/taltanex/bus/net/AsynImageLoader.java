package com.taltanex.bus.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads an image from the net off the UI thread.
 */
public class AsynImageLoader {

	/**
	 * Shows the default at once and the downloaded image once it is decoded. A failed download
	 * leaves the default.
	 */
	public void showImageAsyn(final ImageView view, final String url, int defaultResId) {
		view.setImageResource(defaultResId);
		new Thread() {
			@Override
			public void run() {
				final Bitmap bitmap = loadImage(url);
				if (bitmap != null) {
					view.post(new Runnable() {
						@Override
						public void run() {
							view.setImageBitmap(bitmap);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * The decoded image, or null on any failure.
	 */
	private static Bitmap loadImage(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
