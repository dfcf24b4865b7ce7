/*
 * Shows the photos of one album on the watch, one at a time, and offers a context menu for
 * navigation, slideshow, deletion and display settings. onCreate finds the album folder under the
 * app-private "albums" directory from the "albumName" extra, sorts its files, picks the starting
 * index, decodes that photo and reads the display preferences. The views exist only once the
 * WatchViewStub has inflated its layout, and that is where photoView receives the file array,
 * index and flags through setUp. Menu handlers then act through photoView and write each choice
 * back to the default SharedPreferences, which the next opening reads.
 */
package com.elmetra.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.wearable.view.WatchViewStub;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class ImageScreenWear extends Activity{	
	/**
	 * Assigned only inside the layout-inflated callback, so it is null until the stub inflates;
	 * onStop checks for that.
	 */
	TouchImageView photoView;
	TextView imageNumberView;
	/**
	 * Static, so both fields are shared by every instance of this screen, and each onCreate
	 * overwrites them.
	 */
	private static File[] photoFiles;
	private static File albumDir;
	/**
	 * currentIndex is a position in the sorted photoFiles, where 0 is the file with the highest
	 * leading number.
	 */
	int currentIndex, 
	photoCount,
	slideshowOption;
	/**
	 * Mirrors the "hidePhotoNumber" preference and decides the label of menu option 6.
	 */
	boolean hidePhotoNumber, 
	openLastPhoto;
	FrameLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_screen);

		// Get the album to open
		Intent i = getIntent();
		final String albumName = i.getStringExtra("albumName");
		File albumsDir = this.getDir("albums",Context.MODE_PRIVATE);
		// The album is a subfolder named by the extra, below the private "albums" directory.
		albumDir = new File(albumsDir,albumName);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		openLastPhoto = sharedPreferences.getBoolean("open_last_photo", false);

		// Check if directory exists
		if (!albumDir.exists()){
			// Returning here keeps the rest of onCreate from running against a missing folder.
			clearLastPhotoAndFinish();
			return;
		}

		// Get photo files
		photoFiles = albumDir.listFiles();
		// Sort photo files in descending order of the number before the first underscore
		Arrays.sort(photoFiles, new Comparator<File>() {
			@Override
			public int compare(File file1, File file2) {
				String strFile1 = file1.getName().split("_")[0];
				String strFile2 = file2.getName().split("_")[0];
				long fileName1 = Long.parseLong(strFile1);
				long fileName2 = Long.parseLong(strFile2);

				return Long.compare(fileName2,fileName1);
			}
		});

		currentIndex = 0;
		photoCount = photoFiles.length;
		//Check there are photos to display
		if (photoCount == 0){
			Toast toast = Toast.makeText(this,this.getString(R.string.no_photos_in_album),Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			clearLastPhotoAndFinish();
			return;
		}
		else if (openLastPhoto){
			// Open last photo seen
			int newIndex = getIntent().getIntExtra("imageIndex",-1);
			// The extra defaults to -1, meaning no saved index. An index outside 0..photoCount-1,
			// for example one saved before photos were deleted, leaves the start at 0.
			if (newIndex>-1 && newIndex<photoCount){
				currentIndex = newIndex;
			}
		}
		// The bitmap is decoded now and captured as final, so the layout callback can show it when
		// inflation finishes.
		final Bitmap bitmap = BitmapFactory.decodeFile(photoFiles[currentIndex].getAbsolutePath());  // Read into bitmap
		
		hidePhotoNumber = sharedPreferences.getBoolean("hidePhotoNumber", false);
		final boolean fullScreen = sharedPreferences.getBoolean("fullScreenMode", false);
		// Only the exact string "#FFFFFF" is treated as white further down; any other value gets
		// white number text.
		final String bgColor = sharedPreferences.getString("bgColor", "#000000");
		
		// Check if first time 
		boolean firstTimeView = sharedPreferences.getBoolean("firstTimeView", true);
		// The flag is written false before the toast is shown, so the intro message appears only
		// on the first opening.
		if (firstTimeView) {
			// Update firstTimeView value
			Editor editor = sharedPreferences.edit();
			editor.putBoolean("firstTimeView",false);
			editor.apply();
			// Show first time view message
			Toast toast = Toast.makeText(this,this.getString(R.string.toast_intro_message),Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}

		// Keep screen on
		boolean keepScreenOn = sharedPreferences.getBoolean("screen_on", false);
		if (keepScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		// Set up the layout
		WatchViewStub stub = findViewById(R.id.imageWatchViewStub);
		// The stub inflates its layout later, and every view reference and the menu registration
		// are set up here.
		stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
			@Override
			public void onLayoutInflated(WatchViewStub watchViewStub) {
				layout = watchViewStub.findViewById(R.id.imageScreenLayout);
				layout.setBackgroundColor(Color.parseColor(bgColor));
				
				photoView = watchViewStub.findViewById(R.id.imageViewPhoto);
				
				//Set the photo number text view
				imageNumberView = watchViewStub.findViewById(R.id.textViewImageNumber);
				// The + operators run left to right, so currentIndex + 1 is added as an int before
				// concatenation: index 0 with 5 photos gives "1/5".
				imageNumberView.setText(currentIndex + 1 + "/" + photoCount);
				if (bgColor.equals("#FFFFFF")) {
					imageNumberView.setTextColor(Color.parseColor("#000000"));
				}
				else {
					imageNumberView.setTextColor(Color.parseColor("#FFFFFF"));
				}
				
				if (hidePhotoNumber) {
					imageNumberView.setVisibility(View.GONE);
				}
								
				// photoView gets the shared file array, album and number view, so it can move
				// between photos and update the counter itself.
				photoView.setUp(currentIndex, photoCount, albumName, albumDir, photoFiles,imageNumberView,hidePhotoNumber,fullScreen,openLastPhoto);
				// Set the photo to be displayed
				photoView.setImageBitmap(bitmap);
				if (openLastPhoto) {
					// When the option is on, the starting index is stored at once, not only after
					// the first move.
					photoView.saveLastPhotoIndex();
				}
				// Registering only after photoView is assigned means a context menu can never open
				// while photoView is null.
				registerForContextMenu(photoView);
			}
		});
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_context_menu, menu);
		
		MenuItem option6Item = menu.findItem(R.id.menu_option_6);
		option6Item.setTitle(this.getString(hidePhotoNumber ? R.string.menu_option_show_photo_number : R.string.menu_option_hide_photo_number));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Builder alertBuilder;
		switch (item.getItemId()) {
		case R.id.menu_option_1:	//Go to a photo
			alertBuilder = new AlertDialog.Builder(this);
			String[] goToOptions = photoView.getGoToPhotoArray();
			// The list comes from photoView.getGoToPhotoArray, and the tapped list position is
			// passed to goToPhoto.
			alertBuilder.setAdapter(new ArrayAdapter<>(this,R.layout.list_item_go_to_photo, goToOptions), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					photoView.goToPhoto(which);
				}
			});
			// The cancel listener is empty because an AlertDialog button already dismisses the
			// dialog.
			alertBuilder.setNegativeButton(this.getString(android.R.string.cancel).toUpperCase(Locale.getDefault()), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			// Dialogs are shown only while the activity is alive, since showing one on a finishing
			// or destroyed activity can fail for lack of a window.
			if (!this.isFinishing() && !this.isDestroyed()) {
				AlertDialog alert = alertBuilder.create();
			alert.show();
		}
			return true;
		case R.id.menu_option_2:	//Exit the photo screen
			clearLastPhotoAndFinish();
			return true;
		case R.id.menu_option_3:	//Start slideshow
			alertBuilder = new AlertDialog.Builder(this);
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// The default of 2 maps to a 3-second delay below.
			slideshowOption = sharedPreferences.getInt("slideshowPreference",2);
			alertBuilder.setSingleChoiceItems(getResources().getStringArray(R.array.slideshow_options),slideshowOption,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The choice is kept only in the field. Nothing is saved unless the start
						// button is pressed, so cancel leaves the preference unchanged.
						slideshowOption = which;
					}
				});
			// The saved index maps to a delay. Indexes 0–9 give 1–10 s (index 2 → 1000×3 = 3000
			// ms), 10–15 give 30 s, 1 min, 5 min, 10 min, 30 min and 1 h, and any other value
			// gives 3000 ms. The screen is then kept on and the delay goes to startSlideshow.
			alertBuilder.setPositiveButton(
				getString(R.string.start_slideshow).toUpperCase(Locale.getDefault()),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Keep new slideshow option
						Editor editor = sharedPreferences.edit();
						editor.putInt("slideshowPreference",slideshowOption);
						editor.apply();

						//Convert slideshowOption index to the corresponding delay time
						int delay = (slideshowOption <= 9) ? 1000*(slideshowOption+1) :
							(slideshowOption == 10) ? 30000 :
							(slideshowOption == 11) ? 60000 :
							(slideshowOption == 12) ? 300000 :
							(slideshowOption == 13) ? 600000 :
							(slideshowOption == 14) ? 1800000 :
							(slideshowOption == 15) ? 3600000 :
							3000; // if not standard choices then set 3000
						// Keep screen on during slideshow
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						// Start slideshow
						photoView.startSlideshow(delay);
					}
				});
			alertBuilder.setNegativeButton(this.getString(android.R.string.cancel).toUpperCase(Locale.getDefault()), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			if (!this.isFinishing() && !this.isDestroyed()) {
				AlertDialog finalAlert = alertBuilder.create();
			finalAlert.show();
		}
			return true;
		case R.id.menu_option_3b: {	//Keep screen on option
			//Get the preference on keep screen on
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean keepScreenOn = prefs.getBoolean("screen_on", false);

			// Position 0 of keep_screen_options means on and 1 means off, matching which == 0
			// below.
			final int selectedOption = (keepScreenOn ? 0 : 1);

			alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setSingleChoiceItems(getResources().getStringArray(R.array.keep_screen_options), selectedOption,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The window flag changes at once, so the choice works without reopening.
						// A single-choice pick does not close the dialog by itself, hence the
						// explicit dismiss.
						boolean newValue = (which == 0);	// Update new preference
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("screen_on",newValue);
						editor.apply();

						if (newValue){
							getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
						else{
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}

						if (!isFinishing() && !isDestroyed() && dialog != null) {
							dialog.dismiss();
						}
					}
				});
			alertBuilder.setNegativeButton(this.getString(android.R.string.cancel).toUpperCase(Locale.getDefault()), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			if (!this.isFinishing() && !this.isDestroyed()) {
				AlertDialog finalAlert = alertBuilder.create();
				finalAlert.show();
			}
			return true;
		}
		case R.id.menu_option_3c: {	//Open last seen photo option
			//Get the preference on open last seen photo
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean openLastPhotoOn = prefs.getBoolean("open_last_photo", false);

			// Uses the same convention as the keep-screen dialog: 0 means on, 1 means off.
			final int selectedOption = (openLastPhotoOn ? 0 : 1);

			alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setSingleChoiceItems(getResources().getStringArray(R.array.open_last_photo_options), selectedOption,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							boolean newValue = (which == 0);	// Update new preference
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("open_last_photo",newValue);
							editor.apply();

							// The screen and its view are updated along with the preference, so
							// the change takes effect without reopening. Turning it on also stores
							// the current index right away.
							openLastPhoto = newValue;
							photoView.setOpenLastPhoto(newValue);
							if (newValue) {
								photoView.saveLastPhotoIndex();
							}
							if (!isFinishing() && !isDestroyed() && dialog != null) {
								dialog.dismiss();
							}
						}
					});
			alertBuilder.setNegativeButton(this.getString(android.R.string.cancel).toUpperCase(Locale.getDefault()), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			if (!this.isFinishing() && !this.isDestroyed()) {
				AlertDialog finalAlert = alertBuilder.create();
				finalAlert.show();
			}
			return true;
		}
		case R.id.menu_option_4:	//Remove the photo from the album
			alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setMessage(this.getString(R.string.delete_message));
			alertBuilder.setPositiveButton(this.getString(R.string.delete), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The photo is deleted only after the positive button confirms.
					photoView.deleteCurrentPhoto();
				}
			});
			alertBuilder.setNegativeButton(this.getString(android.R.string.cancel).toUpperCase(Locale.getDefault()), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			if (!this.isFinishing() && !this.isDestroyed()) {
				AlertDialog deleteAlert = alertBuilder.create();
				deleteAlert.show();
			}
			return true;
		case R.id.menu_option_5:
			// photoView rotates the displayed photo itself; nothing is saved here.
			photoView.togglePhotoOrientation();
			return true;
		case R.id.menu_option_6: {	//Toggle photo number display
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The field is flipped first, so the view, the stored preference and the next menu
			// label all get the new value.
			hidePhotoNumber = !hidePhotoNumber;
			photoView.setHidePhotoNumber(hidePhotoNumber);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("hidePhotoNumber",hidePhotoNumber);
			editor.apply();
			return true;
		}
        case R.id.menu_option_7: {	//Change background color
        	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        	String bgColor = prefs.getString("bgColor", "#000000");

        	// Only an exact "#FFFFFF" preselects white (1); any other stored value preselects
        	// black (0).
        	final int originalSelectedOption = (bgColor.equals("#FFFFFF") ? 1 : 0);
        	
        	alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setSingleChoiceItems(getResources().getStringArray(R.array.change_bg_options), originalSelectedOption,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String newBgColor = (which == 0) ? "#000000" : "#FFFFFF";
						// The number text always takes the opposite colour of the background so it
						// stays readable.
						imageNumberView.setTextColor(Color.parseColor((which == 0 ? "#FFFFFF" : "#000000")));
						layout.setBackgroundColor(Color.parseColor(newBgColor));
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("bgColor",newBgColor);
						editor.apply();

						if (!isFinishing() && !isDestroyed() && dialog != null) {
							dialog.dismiss();
						}
					}
				});
			alertBuilder.setNegativeButton(this.getString(android.R.string.cancel).toUpperCase(Locale.getDefault()), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			if (!this.isFinishing() && !this.isDestroyed()) {
				AlertDialog finalAlert = alertBuilder.create();
				finalAlert.show();
			}
				return true;
        }
		case R.id.menu_option_8: // Toggle full screen mode
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
				// toggleFullScreen returns the new state, and it is stored as "fullScreenMode",
				// which onCreate reads on the next opening.
				boolean fullScreenModeOn = photoView.toggleFullScreen();
				Editor prefsEditor = sharedPrefs.edit();
				prefsEditor.putBoolean("fullScreenMode", fullScreenModeOn);
				prefsEditor.apply();
			return true;
        case R.id.menu_option_9: // Display photo's date and time
        	alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setMessage(photoView.getCurrentPhotoDateAndTime());
			alertBuilder.setPositiveButton(this.getString(android.R.string.ok).toUpperCase(Locale.getDefault()), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK
				}
			});

			// The message view exists only after show(), so centring it has to follow the show
			// call.
			AlertDialog alert = alertBuilder.create();
			if (!this.isFinishing() && !this.isDestroyed()) {
				alert.show();

				// Center the message text
				TextView messageText = alert.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
			}
        	return true;
		// Option 10 is consumed without any action, so the menu simply closes.
		case R.id.menu_option_10:
			// Do nothing
			return true;
        }
		return super.onContextItemSelected(item);
	}

	/**
	 * The stored "last_photo_index" is removed only when open-last-photo is enabled; the activity
	 * finishes either way.
	 */
	private void clearLastPhotoAndFinish(){
		if (openLastPhoto){
			// Clear last photo index
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			Editor editor = prefs.edit();
			editor.remove("last_photo_index");
			editor.apply();
		}
		// End screen
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// photoView is null if the screen finished before the layout inflated, for example for a
		// missing or empty album.
		if (photoView != null) {
			photoView.stopSlideshow();
		}
	}
}
