/*
 * Robolectric tests of the gallery screen, driven as a user would: start builds Gallery201685 and
 * lets its thumbnail loads finish, tile and choose tap or long-press grid positions and pick menu
 * entries, and the tests check the intents started, the copies written under Pictures/Un Buen
 * Café, toasts, dialogs and permission requests. Each test builds its own activity.
 */
package com.calvibex.unbuencafe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Native graphics decode real pixels, which the sameAs comparisons of thumbnails and photos depend
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

	/**
	 * The same asset folder Gallery201685_Content reads its photos from.
	 */
	private static final String FOLDER = "Gallery201685/gallery_970055_604137_201685/";
	/**
	 * Positions of the entries in the long-press menu.
	 */
	private static final int WALLPAPER = 0;
	private static final int SHARE = 1;

	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * The folder the wallpaper copies are expected in, under the public Pictures directory.
	 */
	private final File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Un Buen Café");

	/**
	 * setup takes the activity through creation to resumed and visible; loadThumbnails then lets
	 * every queued ThumbnailLoadTask finish and post, so the tiles hold their bitmaps.
	 */
	private static Gallery201685 start() throws Exception {
		final Gallery201685 gallery = Robolectric.buildActivity(Gallery201685.class).setup().get();
		StartGallery.loadThumbnails();
		return gallery;
	}

	private static RecyclerView grid(final Gallery201685 gallery) {
		return gallery.findViewById(R.id.recycler);
	}

	private static View tile(final Gallery201685 gallery, final int position) {
		// Only positions the grid has laid out have a view holder; any other gives null and fails
		// here.
		return grid(gallery).findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long-presses the tile and picks the menu's entry. */
	private static void choose(final Gallery201685 gallery, final int position, final int entry) {
		tile(gallery, position).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		// Runs what the choice posted to the main thread before the test checks its results.
		shadowOf(gallery.getMainLooper()).idle();
	}

	private byte[] asset(final String name) throws Exception {
		try (InputStream in = application.getAssets().open(FOLDER + name)) {
			return in.readAllBytes();
		}
	}

	/**
	 * A full-size decode, the reference that the tiles and the photo screen are compared with.
	 */
	private Bitmap decoded(final String name) throws Exception {
		try (InputStream in = application.getAssets().open(FOLDER + name)) {
			return BitmapFactory.decodeStream(in);
		}
	}

	private void grantStorage() {
		shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** The chooser that the gallery started, unwrapped: the intent that it offers. */
	private static Intent chosen(final Gallery201685 gallery, final String action) {
		// Each call takes the next started activity in order, so a second call sees the one after.
		final Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent offered = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(action, offered.getAction());
		return offered;
	}

	@Test
	public void opensGridOfDecodedThumbnails() throws Exception {
		final Gallery201685 gallery = start();
		assertEquals("Gallery", gallery.getSupportActionBar().getTitle());
		assertNotNull(gallery.findViewById(R.id.contentAdLayout));
		// 320x470 px: min(106, 156) = 106 fits 3.02 times in the width, so 4 columns of 80.
		assertEquals(4, ((GridLayoutManager) grid(gallery).getLayoutManager()).getSpanCount());
		// All four photos fit on the 320x470 screen, so every tile is laid out.
		assertEquals(4, grid(gallery).getChildCount());
		final String[] files = {"beans.jpg", "cup.jpg", "roast.jpg", "leaf.jpg"};
		for (int i = 0; i < files.length; i++) {
			final ImageView thumbnail = tile(gallery, i).findViewById(R.id.thumbnail);
			assertEquals(80, thumbnail.getLayoutParams().width);
			assertEquals(80, thumbnail.getLayoutParams().height);
			// A thumbnail equals the full decode only if ThumbnailLoadTask kept inSampleSize at 1,
			// which for an 80 px tile needs an asset narrower than 160 px, since 160 / 2 = 80
			// would already halve it.
			assertTrue(files[i], ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().sameAs(decoded(files[i])));
		}
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void exactWidthGivesThreeColumnsWithSpacing() throws Exception {
		final Gallery201685 gallery = start();
		// 1080x1920 px: 360 fits the width 3 times exactly.
		assertEquals(3, ((GridLayoutManager) grid(gallery).getLayoutManager()).getSpanCount());
		final ImageView thumbnail = tile(gallery, 0).findViewById(R.id.thumbnail);
		assertEquals(360, thumbnail.getLayoutParams().width);
		// 4 dp at density 3 between neighbours, half of it on each side of a tile.
		assertEquals(12, tile(gallery, 1).getLeft() - tile(gallery, 0).getRight());
		// GridSpacingDecoration gives round(4 × 3 / 2) = 6 px on every side, so the first tile
		// sits 6 px down and neighbours are 6 + 6 apart.
		assertEquals(6, tile(gallery, 0).getTop());
	}

	@Test
	public void cacheAnswersSecondLookupWithoutLoading() throws Exception {
		final Gallery201685 gallery = start();
		final ImageView thumbnail = tile(gallery, 1).findViewById(R.id.thumbnail);
		final ThumbnailLoadTask task = new ThumbnailLoadTask(new ImageView(gallery), FOLDER + "cup.jpg");
		// start already cached cup.jpg, so the lookup returns the very drawable that tile 1 shows.
		assertSame(thumbnail.getDrawable(), ThumbnailCache.getInstance(gallery).getThumbnail(FOLDER + "cup.jpg", task));
		// PENDING proves getThumbnail did not execute the task on a hit.
		assertEquals(ThumbnailLoadTask.Status.PENDING, task.getStatus());
	}

	@Test
	public void tapOpensThatPhoto() throws Exception {
		final Gallery201685 gallery = start();
		tile(gallery, 2).performClick();
		final Intent opened = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Gallery201685_Content.class.getName(), opened.getComponent().getClassName());
		// The extra carries the grid position; position 2 is roast.jpg, which the content screen
		// must show.
		assertEquals(2, opened.getIntExtra("index_position", -1));

		final Gallery201685_Content content = Robolectric.buildActivity(Gallery201685_Content.class, opened).setup().get();
		// Gallery201685_Content sets its ImageView as the whole content, so it is the only child
		// of android.R.id.content.
		final ImageView photo = (ImageView) ((android.view.ViewGroup) content.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(((BitmapDrawable) photo.getDrawable()).getBitmap().sameAs(decoded("roast.jpg")));
	}

	@Test
	public void longPressSetsWallpaperThroughChooser() throws Exception {
		final Gallery201685 gallery = start();
		tile(gallery, 0).performLongClick();
		final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Photo", shadowOf(menu).getTitle());
		// The dialog's list adapter holds the menu items themselves, so their titles and group ids
		// can be read here.
		final MenuItem wallpaper = (MenuItem) menu.getListView().getAdapter().getItem(WALLPAPER);
		final MenuItem share = (MenuItem) menu.getListView().getAdapter().getItem(SHARE);
		assertEquals("Set as wallpaper", wallpaper.getTitle());
		assertEquals(1, wallpaper.getGroupId());
		assertEquals("Share", share.getTitle());
		assertEquals(3, share.getGroupId());
		// Dismissed so the long press in choose opens a fresh dialog, which getLatestAlertDialog
		// then returns.
		menu.dismiss();

		grantStorage();
		choose(gallery, 0, WALLPAPER);
		final Intent attach = chosen(gallery, Intent.ACTION_ATTACH_DATA);
		assertNotNull(attach.getData());
		assertArrayEquals(asset("beans.jpg"), Files.readAllBytes(new File(pictures, "wallpaper.jpg").toPath()));

		// A second copy takes the next free name; the media store already holds it as row 42.
		final boolean[] closed = {false};
		// A fake media-store result: any column is index 0 and reads 42, and close is recorded so
		// the test can check that the gallery releases the cursor.
		shadowOf(application.getContentResolver()).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new BaseCursor() {
			@Override public boolean moveToFirst() { return true; }
			@Override public int getColumnIndex(final String column) { return 0; }
			@Override public int getInt(final int column) { return 42; }
			@Override public void close() { closed[0] = true; }
		});
		choose(gallery, 1, WALLPAPER);
		// The offered data is the store's URI with the row id 42 appended.
		assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "42"), chosen(gallery, Intent.ACTION_ATTACH_DATA).getData());
		assertTrue(closed[0]);
		// wallpaper.jpg exists from the first copy, so this one takes wallpaper1.jpg.
		assertArrayEquals(asset("cup.jpg"), Files.readAllBytes(new File(pictures, "wallpaper1.jpg").toPath()));
	}

	@Test
	public void failedCopyToastsAndOffersNothing() throws Exception {
		final Gallery201685 gallery = start();
		grantStorage();
		// A file where the folder should be: the copy can't be written.
		pictures.getParentFile().mkdirs();
		// true confirms nothing of that name existed, so the copy must fail on this file.
		assertTrue(pictures.createNewFile());
		choose(gallery, 0, WALLPAPER);
		assertEquals("Failed to set the wallpaper.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(gallery).getNextStartedActivity());
	}

	@Test
	public void wallpaperAsksForStorageAndGoesOnOnlyWhenGranted() throws Exception {
		final Gallery201685 gallery = start();
		choose(gallery, 0, WALLPAPER);
		// Without the permission the choice only asks for it, with request code 2, which the test
		// passes back below.
		assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
		shadowOf(gallery).getNextStartedActivity(); // The system's permission request.
		assertNull(shadowOf(gallery).getNextStartedActivity());

		final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		gallery.onRequestPermissionsResult(2, permissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(shadowOf(gallery).getNextStartedActivity());
		// A grant resumes the pending wallpaper choice without another tap, so the chooser
		// follows.
		gallery.onRequestPermissionsResult(2, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
		chosen(gallery, Intent.ACTION_ATTACH_DATA);
	}

	@Test
	public void refusedOnceShowsRationaleWhoseOkAsksAgain() throws Exception {
		final Gallery201685 gallery = start();
		// With a rationale due, the gallery must explain first instead of requesting the
		// permission.
		shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		choose(gallery, 0, WALLPAPER);
		assertNull(shadowOf(gallery).getLastRequestedPermission());
		final android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(rationale.isShowing());
		// Pressing OK, then running what it posts, is what sends the request.
		rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(gallery.getMainLooper()).idle();
		assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
	}

	/** Keeps the stream that the gallery hands to the wallpaper manager. */
	@Implements(WallpaperManager.class)
	public static class ShadowKeptStream extends ShadowWallpaperManager {
		/**
		 * Static, since Robolectric creates the shadow itself and the test has no handle on it.
		 */
		static InputStream stream;

		@Implementation
		@Override
		protected int setStream(final InputStream data, final Rect visibleCropHint, final boolean allowBackup, final int which) {
			stream = data;
			// Passing on to the base shadow keeps the bitmap it records, which the test checks
			// below.
			return super.setStream(data, visibleCropHint, allowBackup, which);
		}
	}

	@Test
	@Config(shadows = ShadowKeptStream.class)
	public void withoutChooserSetsStreamAndToastsOnce() throws Exception {
		final Gallery201685 gallery = start();
		grantStorage();
		// With activity checks on, starting an intent that nothing resolves throws, so the chooser
		// path fails and the gallery is expected to set the wallpaper from the asset stream.
		shadowOf(application).checkActivities(true);
		choose(gallery, 2, WALLPAPER);
		assertNotNull(shadowOf(WallpaperManager.getInstance(gallery)).getBitmap(WallpaperManager.FLAG_SYSTEM));
		// Reading the kept stream throws, so the gallery closed it after setting.
		assertThrows("the asset stream is closed", IllegalStateException.class, () -> ShadowKeptStream.stream.read());

		// The system tells of the change.
		application.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		shadowOf(gallery.getMainLooper()).idle();
		assertEquals("Wallpaper set successfully.", ShadowToast.getTextOfLatestToast());
		application.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		shadowOf(gallery.getMainLooper()).idle();
		// A second broadcast adds no second toast: one toast in the whole test.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void photoWithoutFileIsNeitherSetNorShared() throws Exception {
		final Gallery201685 gallery = start();
		grantStorage();
		// Neither menu entry on tile 3 may start an activity or copy a file.
		choose(gallery, 3, WALLPAPER);
		choose(gallery, 3, SHARE);
		assertNull(shadowOf(gallery).getNextStartedActivity());
		assertFalse(pictures.exists() && pictures.list().length > 0);
	}

	@Test
	public void shareOffersAssetThroughProvider() throws Exception {
		final Gallery201685 gallery = start();
		choose(gallery, 1, SHARE);
		// Sharing works without storage permission: this test grants none.
		final Uri stream = chosen(gallery, Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM);
		// Reading the URI through the content resolver must give the asset's exact bytes.
		try (InputStream in = application.getContentResolver().openInputStream(stream)) {
			assertArrayEquals(asset("cup.jpg"), in.readAllBytes());
		}
	}
}
