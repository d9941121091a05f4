/*
 * Shows one gallery photo full-screen: the "index_position" extra picks a file name from the
 * Gallery201685_photo_index_files array, and that asset is decoded into an ImageView set as the
 * whole content view.
 */
package com.calvibex.unbuencafe;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the gallery photo at the position given as "index_position".
 */
public class Gallery201685_Content extends AppCompatActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra opens photo 0.
		final int photoIndex = getIntent().getIntExtra("index_position", 0);
		final String photoFile = getResources().getStringArray(R.array.Gallery201685_photo_index_files)[photoIndex];
		final ImageView photoView = new ImageView(this);
		try {
			final InputStream in = getAssets().open("Gallery201685/gallery_970055_604137_201685/" + photoFile);
			photoView.setImageDrawable(Drawable.createFromStream(in, photoFile));
			in.close();
		} catch (IOException e) {
			// If the asset can't be read, the empty view is still set as the content below.
			e.printStackTrace();
		}
		setContentView(photoView);
	}
}
