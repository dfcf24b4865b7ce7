/*
 * Receives album data sent from the paired device over the Wearable API and mirrors it into the
 * app-private "albums" directory that the photo screen reads. Photos arrive either as a channel
 * stream or as a single message whose path carries the album name and a number; both are written
 * as files named with that number plus the current time in milliseconds. Other messages, matched
 * by exact path, create or delete an album folder or launch the main screen. Every target path is
 * checked with isInsideAlbumsDir before anything is written or deleted.
 */
package com.elmetra.gallery;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

public class ListenerServiceWear extends WearableListenerService{
	/** Paths for the custom data messages received from the listener service */
	private static final String	START_ACTIVITY_PATH = "/com.elmetra.gallery.startActivity",
			CREATE_FOLDER_PATH = "/com.elmetra.gallery.createFolder",
			DELETE_FOLDER_PATH = "/com.elmetra.gallery.deleteFolder",
			TRANSFER_BITMAP_MSG_PATH = "/com.elmetra.gallery.transferBitmapMsg",
			TRANSFER_BITMAP_PATH = "/com.elmetra.gallery.transferBitmap";

	/** Folder holding the albums */
	static File albumsDir;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get gallery directory
		albumsDir = this.getDir("albums", Context.MODE_PRIVATE);
	}
	
	@Override
	public void onChannelOpened(ChannelClient.Channel channel) {
		final String path = channel.getPath();
		ChannelClient channelClient = Wearable.getChannelClient(this);
		// Example: a path suffix of "Trip_2_42" splits at the last underscore into album "Trip_2"
		// and file "42_<millis>". The leading "42" is the number the photo screen sorts on.
		if ( path.startsWith(TRANSFER_BITMAP_PATH) ) {
			String pathInfo = path.replace(TRANSFER_BITMAP_PATH, "");
			final int suffixIndex = pathInfo.lastIndexOf("_");
			final String albumName = pathInfo.substring(0, suffixIndex);
			final String fileName = pathInfo.substring(suffixIndex+1, pathInfo.length())+"_"+String.valueOf(System.currentTimeMillis());
			
			InputStream is;
			FileOutputStream fos;
			File dirFile = new File(albumsDir,albumName);
			final File photoFile = new File(dirFile,fileName);
			// A name that resolves outside the albums directory, such as one containing "..", ends
			// the transfer with no file written.
			if (!isInsideAlbumsDir(photoFile)) {
				return;
			}
			try {
				// Tasks.await blocks until the stream task completes. A failed task or any of the
				// caught exceptions returns before a file is created.
				Task<InputStream> getTask = channelClient.getInputStream(channel);
				is = Tasks.await(getTask);

				if(getTask.isSuccessful()) {
					is = getTask.getResult();
				} else {
					return;
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return;
			} catch ( RuntimeException e ){
				e.printStackTrace();
				return;
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			} catch (ExecutionException e) {
				e.printStackTrace();
				return;
			}
			try {
				// A failure here is only logged; the FileOutputStream below then creates the file
				// or throws.
				photoFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fos = new FileOutputStream(photoFile);
				try {
					final int bufferSize = 512;
					byte[] buf = new byte[bufferSize];
					int i;
					// Copies in 512-byte chunks until read returns -1 at end of stream. The
					// finally block closes both streams even if a write fails.
					while((i = is.read(buf, 0, bufferSize)) > 0) {
						fos.write(buf, 0, i);
					}
				} finally {
					is.close();
					fos.close();
				}
			} catch (IOException e) {
				// A partly written file is removed, so a broken transfer leaves no truncated photo
				// behind.
				photoFile.delete();
				e.printStackTrace();
			} catch (NullPointerException e) {
				photoFile.delete();
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onMessageReceived(final MessageEvent event) {
		final String path = event.getPath();
		// Check if it is binary image data (the whole bitmap is sent with just one MessageEvent)
		if ( path.startsWith(TRANSFER_BITMAP_MSG_PATH) ) {
			// The whole bitmap arrives in event.getData(), and the file is written on a new thread
			// so this callback returns without waiting for disk I/O.
			Runnable r = new Runnable(){
				@Override
				public void run() {
					String pathInfo = path.replace(TRANSFER_BITMAP_MSG_PATH, "");
					final int suffixIndex = pathInfo.lastIndexOf("_");
					final String albumName = pathInfo.substring(0, suffixIndex);
					final String fileName = pathInfo.substring(suffixIndex+1, pathInfo.length())+"_"+String.valueOf(System.currentTimeMillis());

					FileOutputStream fos;
					File dirFile = new File(albumsDir, albumName);
					final File photoFile = new File(dirFile, fileName);
					if (!isInsideAlbumsDir(photoFile)) {
						return;
					}
					try {
						photoFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}

					try {
						fos = new FileOutputStream(photoFile);
						try {
							fos.write(event.getData());
						} finally {
							fos.close();
						}
					} catch (IOException e) {
						photoFile.delete();
						e.printStackTrace();
					}catch (NullPointerException e) {
						photoFile.delete();
						e.printStackTrace();
					}
				}
			};
			new Thread(r).start();
		} else {
			switch ( path ) {
			case START_ACTIVITY_PATH:
				Intent intent = new Intent( this, MainScreenWear.class );
				// The activity is started from a service, which needs FLAG_ACTIVITY_NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Clear the indexes on the Preferences
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				boolean openLastPhoto = prefs.getBoolean("open_last_photo", false);
				// Removing the saved index means the next photo screen starts without a remembered
				// position.
				if (openLastPhoto){
					// Clear last photo index
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove("last_photo_index");
					editor.apply();
				}
				startActivity(intent);
				break;
			case CREATE_FOLDER_PATH:
				byte[] data = event.getData();
				// The payload bytes are decoded with the platform default charset into the folder
				// name.
				String folderName = new String(data);
				File newDir = new File(albumsDir,folderName);
				if (isInsideAlbumsDir(newDir)) {
					newDir.mkdirs();
				}
				break;
			case DELETE_FOLDER_PATH:
				data = event.getData();
				folderName = new String(data);
				File dir = new File(albumsDir,folderName);
				// Only the folder's direct entries are deleted first, because File.delete removes
				// a directory only when it is empty.
				if ( isInsideAlbumsDir(dir) && dir.exists()) {
					File[] files = dir.listFiles();
					if (files!=null){
						for (File file : files) {
							file.delete();
						}
					}
					dir.delete();
				}
				break;
			default:
				break;
			}
		}
	}

	/** Checks that the given file resolves to a location below the albums folder */
	private static boolean isInsideAlbumsDir(File file) {
		try {
			// Appending the separator means the albums directory itself and siblings such as
			// "albums2" do not match. An IOException counts as outside.
			String basePath = albumsDir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
}
