package com.calvibex.unbuencafe;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the asset named by the key off the main thread, caches it, and shows it in the view
 * while the view still waits for that key (its tag).
 */
public class ThumbnailLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {

	private final ImageView imageView;
	private final String key;

	public ThumbnailLoadTask(final ImageView imageView, final String key) {
		this.imageView = imageView;
		this.key = key;
	}

	@Override
	protected BitmapDrawable doInBackground(final Void... params) {
		try {
			// Decode at the power of two that keeps the bitmap at least as wide as the tile.
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decode(options);
			final int tileWidth = Math.max(1, imageView.getLayoutParams().width);
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			while (options.outWidth / (options.inSampleSize * 2) >= tileWidth) {
				options.inSampleSize *= 2;
			}
			final Bitmap bitmap = decode(options);
			return bitmap == null ? null : new BitmapDrawable(imageView.getResources(), bitmap);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private Bitmap decode(final BitmapFactory.Options options) throws IOException {
		final InputStream in = imageView.getContext().getAssets().open(key);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(final BitmapDrawable thumbnail) {
		if (thumbnail == null) {
			return;
		}
		ThumbnailCache.getInstance(imageView.getContext()).putThumbnail(key, thumbnail);
		if (key.equals(imageView.getTag())) {
			imageView.setImageDrawable(thumbnail);
			imageView.setTag(null);
		}
	}
}
