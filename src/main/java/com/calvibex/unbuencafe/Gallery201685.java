/*
 * Shows a gallery's photos as square thumbnails read from asset files, and lets the user open a
 * photo, share it or set it as wallpaper. Thumbnail size and column count are derived from the
 * display in onCreate, and PhotoAdapter builds holders that report taps to onItemClick and long
 * presses to onCreateContextMenu. Menu item IDs carry the adapter position and group IDs the
 * action, which onContextItemSelected decodes. Wallpaper requests may wait for the storage
 * permission through selectedPosition, then copy the asset into public Pictures storage and hand a
 * MediaStore URI to the system chooser, or set the stream directly. The wallpaperPending flag
 * links that direct path to the receiver registered in onCreate and unregistered in onDestroy.
 */
package com.calvibex.unbuencafe;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implements OnPhotoClickListener so that the adapter's view holders can send plain taps back to
 * onItemClick with the tapped position.
 */
public class Gallery201685 extends AndromoActivity implements OnPhotoClickListener {

	// Gallery settings.
	private static boolean shareEnabled = true;
	/**
	 * Computed once, when the class is initialised, from WallpaperRestriction.isActive(). It is
	 * static so the static nested PhotoViewHolder can read it, and it gates both the context menu
	 * entry and setAsWallpaper.
	 */
	private static boolean wallpaperEnabled = !WallpaperRestriction.isActive();
	
	// Navigation helper.
	private final static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	
	// Context menu group IDs.
	private final static int OPTIONS_MENU_WALLPAPER_GROUP_ID = 1;
	private final static int OPTIONS_MENU_SHARE_GROUP_ID = 3;
	
	// Value obtained from the session counter on creation.
	int sessionCount = -1;
	
	// Not used.
	private int savedIndex = -1;
	
	// Wallpaper pending flag.
	private boolean wallpaperPending = false;
	
	// Thumbnail approximate size in pixels.
	private int thumbnailSize = 0;
	
	// Number of elements in a row.
	private int spanCount = 0;
	
	// Layout type (0 = list, 1 = grid).
	private int layoutType = 1;
	
    // RecyclerView instance.
    protected RecyclerView recyclerView;

    // Layout Manager for the RecyclerView.
    protected RecyclerView.LayoutManager layoutManager;
    
	// Adapter instance for the RecyclerView.
	PhotoAdapter photoAdapter;
	
	/**
	 * Nested classes.
	 */
	
	// Wallpaper change receiver.
	private final WallpaperChangeReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	/**
	 * Receives every wallpaper change while registered, including changes made by other apps, so
	 * the success toast depends on wallpaperPending.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
				
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			// Show wallpaper notification as needed.
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				// Clearing the flag limits the toast to one per direct set, so later unrelated
				// wallpaper changes stay silent.
				wallpaperPending = false;
			}	
		}
	}
	
	/**
	 * Internal methods
	 */
	
	/**
	 * Copies a photo from the application's Assets directory to a location in the user's Pictures directory.
	 * @param photoIndex
	 * @param createAlternate
	 * @return File URI of the copied photo.
	 */
    private final Uri copyImageToPictures(final int photoIndex, final boolean createAlternate) {
        
        // Location of the photo (in the Assets folder)
        final String assetPathStr = getPhotoAssetPath(photoIndex);
        // Returns null when the photo has no asset file or no directory path, or when the copy
        // throws.
        final Uri assetPathUri;
        
        // An empty path from getPhotoAssetPath, meaning the photo has no file, falls through to
        // the final return null.
        if (assetPathStr != "") {
            assetPathUri = Uri.parse(assetPathStr);
            if (assetPathUri != null) {
                String newFileName = assetPathUri.getLastPathSegment();
                // The extension keeps its dot: for "beans.png", lastIndexOf(".") finds the dot and
                // this gives ".png".
                String newFileExt = newFileName.substring(newFileName.lastIndexOf("."));
                
                // If it's a wallpaper, copy it as "wallpaper" with its original extension...
                if (createAlternate) {
                    if (newFileName != null && !"".equals(newFileName)) {
                        newFileExt = newFileName.substring(newFileName.lastIndexOf("."));
                        newFileName = "wallpaper";
                    } else {
                        newFileName = "wallpaper";
                        newFileExt = ".jpg";
                    }
                    // ... or just a photo, copy it using its original filename, if possible.
                } else if (newFileName == null || "".equals(newFileName)) {
                    // Fallback name and extension used when the asset path has no usable last
                    // segment.
                    newFileName = "image";
                    newFileExt = ".jpg";
                }

                // Location where the photo will end up after being copied.
                File newDirectory;
                
                // FROYO is API level 8, where getExternalStoragePublicDirectory first exists.
                // Older builds assemble the same Pictures subfolder by hand from the storage root.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    newDirectory = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "Un Buen Café");
                } else {
                    newDirectory = new File(Environment.getExternalStorageDirectory() + File.separator +
                            "Pictures" + File.separator + "Un Buen Café");
                }
                
                // Ensure it exists.
                if (!newDirectory.exists()) {
                    // The result of mkdirs is ignored. If the folder still cannot be created,
                    // opening the output stream in copyStream throws an IOException, and the
                    // method returns null.
                    newDirectory.mkdirs();
                }
                
                // Attempt to get a unique path and filename for the new image
                final String newDirectoryStr = newDirectory.getAbsolutePath();
                final String newFileUrlStr;
                if (newDirectoryStr != null) {
                    newFileUrlStr = uniqueFileUrl(newDirectoryStr, newFileName, newFileExt);
                } else {
                    return null;
                }

                // Copy the file.
                final Uri newFileUri;
                File newFile = null;
                if (newFileUrlStr != null) {
                    newFileUri = Uri.parse(newFileUrlStr);
                    if (newFileUri != null) {
                        newFile = new File(newFileUri.getPath());
                    }
                } else {
                    newFileUri = null;
                }
                if (newFile != null) {
                    try {
                        // AssetManager.openFd throws an IOException for an asset stored compressed
                        // in the APK. That exception lands in the catch below, so the method
                        // returns null.
                        copyStream(this.getResources().getAssets().openFd(assetPathStr), newFile);
                        // Asks the media scanner to index the new file so it shows up in the
                        // MediaStore. The scan runs asynchronously, which is why setAsWallpaper
                        // can still insert a row itself when its query finds nothing.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newFileUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                
                // This is null when no unique URL could be built, and otherwise the URI of the
                // copied file.
                return newFileUri;
            }
        }
        
        return null;
    }
    
    /**
     * Finds a unique filename for the current directory that avoids collisions.
     * @param directoryStr
     * @param baseFilename
     * @param fileExt
     * @return File URL of the unique file.
     */
    private final static String uniqueFileUrl(final String directoryStr, final String baseFilename, final String fileExt) {
        // The first candidate has no number. Each existing file bumps the suffix: with
        // "wallpaper.jpg" and "wallpaper1.jpg" both present, the loop settles on "wallpaper2.jpg".
        String searchFilenameStr = baseFilename + fileExt;
        File test = new File(directoryStr, searchFilenameStr);
        int suffix = 0;
        
        while (test.exists()) {
            suffix++;
            searchFilenameStr = baseFilename + suffix + fileExt;
            test = new File(directoryStr, searchFilenameStr);
        }
        
        return "file://" + directoryStr + File.separator + searchFilenameStr;
    }
    
    /**
     * Copy a stream
     * @param input
     * @param output
     * @throws IOException
     */
    private static void copyStream(final AssetFileDescriptor input, final File output) throws IOException
    {
        // The streams start as null so the finally block can tell which ones were actually opened
        // before it closes them.
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {

            in = new BufferedInputStream(input.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(output));

            // Copies in 8 KB chunks until read returns -1 at end of stream. Only the first len
            // bytes of each chunk are written, because the last read is usually shorter.
            byte[] buffer = new byte[8192];
            int len = 0;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }

        } catch (IOException e) {
            e.printStackTrace();
            // The exception is logged here and then rethrown, so copyImageToPictures still sees
            // the failure and returns null.
            throw e;
        } finally {
            try {
                if (in != null) {
                	in.close();
                }
                if (out != null) {
                	out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Get the full file asset path for a given photo.
     * @param photoIndex
     * @return Asset path, or an empty string if the photo has no file.
     */
	private String getPhotoAssetPath(final int photoIndex) {
		final Resources r = getResources();
		// photoIndex indexes the photo_files array directly. The adapter counts and binds
		// positions from photo_index_files, so the two arrays are read position by position.
		String photoFiles[] = r.getStringArray(R.array.Gallery201685_photo_files);
		final String assetFolder = "Gallery201685/gallery_970055_604137_201685/";
		
		// Handle the case of a gallery photo that is not available for download.
		String assetPathStr = "";
		// An empty entry marks a photo with no downloadable file. The method then returns "",
		// which every caller checks before using the path.
		if (!"".equals(photoFiles[photoIndex])) {
			assetPathStr = assetFolder + photoFiles[photoIndex];
		}
		
		return assetPathStr;
	}
	
	/**
	 * Set a gallery image as the device's wallpaper.
	 * @param photoIndex
	 */
	private void setAsWallpaper(final int photoIndex) {	
		if (!wallpaperEnabled) {
			return;
		}
		
		// GINGERBREAD is API level 9. From there, or whenever WallpaperSupport.usesChooser() is
		// true, the image is copied out and offered through a chooser. Otherwise the else branch
		// sets the wallpaper straight from the asset.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || WallpaperSupport.usesChooser()) {
	        if (!wallpaperEnabled) {
	        	return;
	        }
			final String assetPathStr = getPhotoAssetPath(photoIndex);
			
			if (assetPathStr != "") {
		        // Copy the wallpaper file to a known location.
		        final Uri wallpaperFileUri = copyImageToPictures(photoIndex, wallpaperEnabled);
		        if (wallpaperFileUri == null) {
		        	Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
		        	return;
		        }
		
		        // Send to "AttachData" in order to use the system wallpaper chooser.
		        final File wallPaperFile = new File(wallpaperFileUri.getPath());
		        final String wallpaperFilePath = wallPaperFile.getAbsolutePath();
	      	  
    			// Get image URI
    			Uri wallPaperUri = null;
    			final String [] projection = {
    					MediaStore.Images.Media._ID
    					};
    			final String selection =
    					MediaStore.Images.Media.DATA + "=? ";
    			final String selectionArgs [] = {
    					wallpaperFilePath
    					};
    			
    			// Get URI of recently created file
    			final Cursor cursor = getContentResolver().query(
    					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
    					projection,
    					selection,
    					selectionArgs,
    					null
    					);
    			
    			if (cursor != null && cursor.moveToFirst()) {
    				// Get image URI from the Cursor
    			    final int     idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
    			    final int     id = cursor.getInt(idColumn);
    			    // Builds the content URI by appending the row ID to the external images URI,
    			    // e.g. ID 42 gives ".../images/media/42".
    			    wallPaperUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    			} else if (wallPaperFile.exists()) {
    	            // Create new entry
    	            final ContentValues values = new ContentValues();
    	            values.put(MediaStore.Images.Media.DATA, wallpaperFilePath);
    	            wallPaperUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    			}
    			if (cursor != null) {
    				cursor.close();
    			}
		
    	        // Trigger the system wallpaper apply/set UI.
    	        if (wallPaperUri != null) {
    	        	final Intent attachDataIntent = new Intent(Intent.ACTION_ATTACH_DATA);
    	        	attachDataIntent.setDataAndType(wallPaperUri, "image/*");
    	        	attachDataIntent.putExtra("mimeType", "image/*");
    	        	// Grants the chosen app read and write access to this content URI so it can
    	        	// open the image.
    	        	attachDataIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    	        	final Intent chooser = Intent.createChooser(attachDataIntent, getString(R.string.set_as_chooser_title));
    				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				getActivityTitleForAnalytics();
    				try {
    					startActivity(chooser);
    				// If ACTION_ATTACH_DATA is not supported, failover to the older behavior.
    				} catch (ActivityNotFoundException e) {
    					
    	                // On ActivityNotFoundException, an external setter from WallpaperSupport
    	                // is tried first. Only when there is none does the code fall back to
    	                // setting the wallpaper directly from the asset.
    	                if (WallpaperSupport.hasExternalSetter()) {
    	                    WallpaperSupport.openExternalSetter(this);
    	                    return;
    	                }
    					
    	                try {
					        if (assetPathStr != "") {
						        try {
						        	
								    // Set before setStream so that the ACTION_WALLPAPER_CHANGED
								    // broadcast that follows finds it true and shows the success
								    // toast. The flag is reset in the catch if the stream cannot
								    // be opened or applied.
								    wallpaperPending = true;
								    final InputStream wallpaperStream = this.getResources().getAssets().open(assetPathStr);
								    try {
					    		        final WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
					    		        wallpaperManager.setStream(wallpaperStream);
								    } finally {
								        // The asset stream is closed whether or not setStream
								        // throws.
								        wallpaperStream.close();
								    }
									getActivityTitleForAnalytics();
						        } catch (IOException e1) {
								    wallpaperPending = false;
						        	Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
						        }
					        }
					    } catch (NullPointerException e2) {
					    	// Ignored.
					    }
    				}
    	        }
			}
		} else {
	        // Direct path for builds where no chooser is used: there is no copy to storage and no
	        // MediaStore entry, and the asset stream is passed straight to WallpaperManager.
	        final String assetPathStr = getPhotoAssetPath(photoIndex);
	        
	        if (assetPathStr != "") {
		        try {
		        	
				    // The same pending-flag protocol as the fallback path above: true before the
				    // set, and false again on IOException.
				    wallpaperPending = true;
				    final InputStream wallpaperStream = this.getResources().getAssets().open(assetPathStr);
				    try {
	    		        final WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
	    		        wallpaperManager.setStream(wallpaperStream);
				    } finally {
				        wallpaperStream.close();
				    }
					getActivityTitleForAnalytics();
		        } catch (IOException e) {
				    wallpaperPending = false;
		        	Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
		        }
	        }
		}
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static NavigationHelper, passing the "material" key.
		return navigationHelper.canReachParent(this, "material");
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Override methods
	 */
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		// The same string resource also serves as the toolbar title in onCreate.
		return getString(R.string.Gallery201685_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_index_main);
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Reads the parent activity class names from the activity_000_classes array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Register to receive wallpaper change events, so we can display a toast if needed.
		final IntentFilter wallpaperChangedFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registration is paired with unregisterReceiver in onDestroy. Unregistering a receiver
		// that was never registered throws IllegalArgumentException, so the two calls must stay
		// together.
		this.registerReceiver(wallpaperReceiver, wallpaperChangedFilter);
		
		// -1 marks "not fetched yet", so the session count is read only once per activity
		// instance.
		if (sessionCount == -1) {
			sessionCount = SessionCounter.getCount(this);
		}
		
	    setToolbarTitle(R.string.Gallery201685_activity_title);
	    
		// Calculate the desired thumbnail size and span count
	    recyclerView = findViewById(R.id.recycler);
	    if (recyclerView != null) {
	        
	        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
	        	        .getDefaultDisplay();
	        	
	        // Example for a 1000x1600 display: min(333, 533) = 333; 1000/333 = 3, which is below
	        // 3.003, so spanCount becomes 4 and thumbnailSize becomes 1000/4 = 250. For 1080x1920,
	        // 360 divides evenly, giving 3 columns of 360. The span is rounded up so the columns
	        // always cover the full width.
	        thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
	        spanCount = display.getWidth() / thumbnailSize;
	        if (spanCount < ((double) display.getWidth() / thumbnailSize)) {
	        	spanCount += 1;
	        }
	 	    thumbnailSize = display.getWidth() / spanCount;
	 		
	        // Use this setting to improve performance if you know that changes
	        // in content do not change the layout size of the RecyclerView
	        recyclerView.setHasFixedSize(true);
	         
	        // Use a layout manager based on the layout type.
	        switch (layoutType) {
		        case 1:
		            layoutManager = new GridLayoutManager(this, spanCount);
		             break;
		        case 0:
		             layoutManager = new LinearLayoutManager(this);
		             break;
		        default:
		            layoutManager = new LinearLayoutManager(this);
		            break;
	        }
	        recyclerView.setLayoutManager(layoutManager);
		     
		    // Specify an adapter.
		    photoAdapter = new PhotoAdapter(this, thumbnailSize, this);
		    // The spacing decoration is added only in grid mode.
		    if (layoutType == 1) {
			    recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4f));
		    }
		    recyclerView.setAdapter(photoAdapter);
	    }
	    
		final LinearLayout promoLayout = findViewById(R.id.contentAdLayout);
		// Loads the content ad into contentAdLayout. onDelayedAdLoad repeats the same call.
		AdLoader.loadContentAd(Gallery201685.this, promoLayout);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregister the wallpaper change receiver.
		this.unregisterReceiver(wallpaperReceiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout promoLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(Gallery201685.this, promoLayout);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
	  // The item id carries the adapter position set in onCreateContextMenu. NO_POSITION means the
	  // item does not belong to this gallery, so it is handed to super.
	  final int photoIndex = item.getItemId();
	  if (photoIndex == RecyclerView.NO_POSITION) {
		  return super.onContextItemSelected(item);
	  } else {
		  // The group ID selects the action, while the item ID, read above, holds the photo
		  // position.
		  switch (item.getGroupId())
		  {
		    case OPTIONS_MENU_WALLPAPER_GROUP_ID:
		      if (wallpaperEnabled) {
		    	  // The position is kept because the permission result arrives later in
		    	  // onRequestPermissionsResult.
		    	  storageRequestCode = PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE;
		    	  selectedPosition = photoIndex;
		    	  
		    	  // Permission check for WRITE_EXTERNAL_STORAGE
		          if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
		                  PackageManager.PERMISSION_GRANTED) {
		              // Permission was not previously granted.
		              // If the permission was previously denied, explain why it is needed.
		              if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {		            	  
		            	  final String dialogMessage = getString(R.string.file_save_permission_request);
		            	  final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
							  @Override
							  public void onClick(DialogInterface dialog, int which) {
								  // Only the positive button triggers the request. Cancel does
								  // nothing, so the wallpaper is not set and no toast is shown.
								  switch (which) {
									  case DialogInterface.BUTTON_POSITIVE:
										  // Request permission.
										  ActivityCompat.requestPermissions(Gallery201685.this,
						  	                      new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						  	                      storageRequestCode);
										  break;
								  }
							  }
		            	  };
		            	  // Show dialog with explanation.
		            	  new android.support.v7.app.AlertDialog.Builder(this).setMessage(dialogMessage).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).create().show();

		              } else {
		            	  // No explanation needed, we can request the permission.
		            	  ActivityCompat.requestPermissions(this,
		                      new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                      storageRequestCode);
		              }
		          } else {
		        	  setAsWallpaper(photoIndex);
		          }
		      }
		      return true;
		    case 2:
		      // No action for this group.
		      return true;
		    case OPTIONS_MENU_SHARE_GROUP_ID:
		      if (shareEnabled) {
			      Intent shareIntent = null;
			      if (shareEnabled) {
	      		  	  shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					  // The MIME type is set to image/jpeg for every photo, whatever its file
					  // extension.
					  shareIntent.setType("image/jpeg");
					  
					  final String assetLocation = getPhotoAssetPath(photoIndex);

			  		  // Handle the case of a gallery photo that is not available for download.
			  		  if (assetLocation != "") {
			  			  shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("content://com.calvibex.unbuencafe.provider.FileAssetProvider/" + assetLocation));
			  			  shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
			  		  } else {
			  			  // A photo without a file leaves shareIntent null, so nothing is started
			  			  // and no message is shown.
			  			  shareIntent = null;
			  		  }
			  	  }
			      if (shareIntent != null) {
			  		  startActivity(shareIntent);
			      }
		      }
		      return true;
		  }
		  // Groups not handled above are passed on to the superclass.
		  return super.onContextItemSelected(item);
	  }
	}
	
	/**
	 * Request code 2 is stored in storageRequestCode before each request and compared here when
	 * the result comes back.
	 */
	final private int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;
	int storageRequestCode; 
	/**
	 * Holds the photo index across the permission dialog. It is a plain field, not saved in the
	 * instance state, so it lasts only as long as this activity instance.
	 */
	private int selectedPosition;
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

	                // Only the first result is checked, because each request asks for a single
	                // permission.
	                setAsWallpaper(selectedPosition);
	            }
	            return;
	        }
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            return;
	    }
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onItemClick(int photoIndex) {
  		try {
  	  		// The detail activity class is looked up by name at run time. If it cannot be found,
  	  		// the tap does nothing.
  	  		final Class<?> contentActivityClass = Class.forName("com.calvibex.unbuencafe.Gallery201685_Content");
  	  		
  	  		// Launch the activity.
  	  		final Intent contentIntent = new Intent(this, contentActivityClass);
  	  		// CLEAR_TOP reuses an existing detail activity in the task instead of stacking another
  	  		// one. The position travels in the "index_position" extra.
  	  		contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  	  		contentIntent.putExtra("index_position", photoIndex);
  	  		ContentLauncher.startContent(this, contentIntent);
  	  	} catch (ClassNotFoundException e) {
  	  		return;
  	  	}
	}
	
	/**
	 * Adapter that shows the gallery thumbnails.
	 */
    public final static class PhotoAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private ThumbnailCache thumbnailCache = null;
        private int thumbnailSize;
        private OnPhotoClickListener clickListener;
        int photoFilesArrayId = R.array.Gallery201685_photo_index_files;
        String[] photoFiles;
        Resources resources;
        
        public PhotoAdapter(final Context context, final int thumbnailSize,
        		final OnPhotoClickListener listener) {
            this.inflater = LayoutInflater.from(context);
            this.thumbnailCache = ThumbnailCache.getInstance(context);
            this.resources = context.getResources();
            this.photoFiles = this.resources.getStringArray(photoFilesArrayId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = listener;
        };
        
        @Override
        public final int getItemCount() {
            // The item count comes from photo_index_files, the same array that onBindViewHolder
            // indexes.
            return this.photoFiles.length;
        }
        
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
            final PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
            // Holders whose layout had no thumbnail view are left unbound.
            if (photoHolder == null || photoHolder.thumbnail == null) {
            	return;
            }
            // The key uses the same folder prefix as getPhotoAssetPath, but it indexes
            // photo_index_files instead of photo_files.
            final String lookupKey = "Gallery201685/gallery_970055_604137_201685/" + this.photoFiles[index];
            final ThumbnailLoadTask thumbTask = new ThumbnailLoadTask(photoHolder.thumbnail, lookupKey);
            
            // The view is tagged with its key before the lookup. On a cache hit the drawable is
            // set and the tag cleared. On a miss the tag keeps the key, and the view is left for
            // the ThumbnailLoadTask passed to getThumbnail.
            photoHolder.thumbnail.setTag(lookupKey);
            final BitmapDrawable thumbnail = this.thumbnailCache.getThumbnail(lookupKey, thumbTask);
            if (thumbnail != null) {
            	photoHolder.thumbnail.setImageDrawable(thumbnail);
            	photoHolder.thumbnail.setTag(null);
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
            // The same grid entry layout is inflated whether the list or the grid layout manager
            // is in use.
            final View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(view, this.thumbnailSize, this.clickListener);
        }
        
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
				View.OnCreateContextMenuListener
        {
        	ImageView thumbnail;
            private OnPhotoClickListener clickListener;
            
            public PhotoViewHolder(final View itemView, final int thumbnailSize,
            		final OnPhotoClickListener clickListener) {
                super(itemView);
                // thumbnail stays null unless the layout contains R.id.thumbnail, and
                // onBindViewHolder checks for that.
                this.thumbnail = null;
                this.clickListener = clickListener;
                itemView.setOnClickListener(this);
                // The long-press menu is attached only when at least one of its two actions is
                // enabled.
                if (wallpaperEnabled || shareEnabled) {
                	itemView.setOnCreateContextMenuListener(this);
                }

                final ImageView thumbnail = itemView.findViewById(R.id.thumbnail);
                	
            	if (thumbnail != null) {
                	// Forces each thumbnail to a thumbnailSize square, so grid rows fill the width
                	// computed in onCreate.
                	thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
            		this.thumbnail = thumbnail;
                }
            }
            
            @Override
            public final void onClick(final View view) {
                if (this.clickListener != null) {
                    // getAdapterPosition returns NO_POSITION (-1) while the item is being laid out
                    // again or removed, and that value is passed on unchanged.
                    final int position = getAdapterPosition();
                    this.clickListener.onItemClick(position);
                }
            }
            
            @Override
            public final void onCreateContextMenu(final ContextMenu menu, final View v,
                    final ContextMenu.ContextMenuInfo menuInfo) {

                // The adapter position becomes the menu item ID. A NO_POSITION item is handed to
                // super in onContextItemSelected.
                int position = super.getAdapterPosition();

                menu.setHeaderTitle(R.string.photo_context_menu_title);
                            
                if (wallpaperEnabled) {
                    menu.add(OPTIONS_MENU_WALLPAPER_GROUP_ID, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(OPTIONS_MENU_SHARE_GROUP_ID, position, 0, R.string.photo_context_menu_share);
                }
            }
        }        
    }
}
