/*
 * Starts the app's launcher screen once under Robolectric from a plain main method: main runs the
 * Launcher test class through JUnitCore, prints any failure traces and exits with 0 on success, 1
 * otherwise. Launcher builds the activity the launch intent names, waits for thumbnails through
 * loadThumbnails, which GalleryTest.start also uses, draws the window to target/gallery.png and
 * prints the title and tile count.
 */
package com.calvibex.unbuencafe;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.FutureTask;

/**
 * Starts the app under Robolectric as a launcher would, prints what its screen shows and writes
 * the screen to target/gallery.png.
 */
public class StartGallery {

	public static void main(final String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		final Result result = JUnitCore.runClasses(Launcher.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Waits for the thumbnail loads started so far, then runs what they post to the main thread.
	 */
	static void loadThumbnails() throws Exception {
		// SERIAL_EXECUTOR, which AsyncTask.execute uses, runs one task at a time in submission
		// order, so this empty task finishes only after every load queued before it.
		final FutureTask<Void> last = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(last);
		last.get();
		// Runs the onPostExecute calls the loads posted, which cache and show the thumbnails.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Launcher {

		@Test
		public void start() throws Exception {
			final Context context = RuntimeEnvironment.getApplication();
			final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// The class comes from the manifest's launcher entry; asSubclass throws if it isn't an
			// AppCompatActivity.
			final AppCompatActivity activity = Robolectric.buildActivity(Class.forName(
					launch.getComponent().getClassName()).asSubclass(AppCompatActivity.class), launch).setup().get();
			loadThumbnails();

			final View screen = activity.getWindow().getDecorView();
			final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			// Relative to the working directory; the target folder must already exist or the open
			// throws.
			try (FileOutputStream out = new FileOutputStream("target/gallery.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			final RecyclerView grid = activity.findViewById(R.id.recycler);
			System.out.println("Screen \"" + activity.getSupportActionBar().getTitle() + "\": a grid of "
					+ grid.getChildCount() + " thumbnails; written to target/gallery.png");
		}
	}
}
