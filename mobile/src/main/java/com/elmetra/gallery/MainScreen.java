/*
 * Lets the user pick phone photo albums and copy their images to a connected wearable. A two-page
 * pager shows all MediaStore albums and the watched ones. The watch set is a private folder of
 * empty files named after albums, and LoadAlbumsTask must fill the shared lists before syncing is
 * enabled. SyncTask reaches the node found through the capability API, then downsizes, rotates and
 * JPEG-encodes each unsent image, sends it by message or channel, and marks it sent with an empty
 * file. Almost all state is static and shared by the activity, the fragments and the tasks; the
 * menus set image quality, the auto-sync schedule, the sync method and an in-app upgrade.
 */
package com.elmetra.gallery;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.media.ExifInterface;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.wearable.intent.RemoteIntent;
import com.elmetra.gallery.billing.IabHelper;
import com.elmetra.gallery.billing.IabResult;
import com.elmetra.gallery.billing.Inventory;
import com.elmetra.gallery.billing.Purchase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * Acts as its own tab listener, so tapping an action bar tab moves the pager. It is also a
 * capability listener, so wearNode follows changes in which connected node runs the wearable side.
 */
public class MainScreen extends Activity implements ActionBar.TabListener, CapabilityClient.OnCapabilityChangedListener
{
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    static ViewPager viewPager;
    /**
     * Album names are MediaStore bucket names. allAlbumNames is ordered by image count, largest
     * first, and its indices match allAlbumItems and the phone grid positions; watchedAlbumNames
     * likewise matches watchedAlbumItems and the watch grid.
     */
    static ArrayList<String> allAlbumNames, watchedAlbumNames;
    /**
     * Albums currently tapped in each grid. Item clicks toggle them, and they are replaced with
     * empty lists after an add or a refresh.
     */
    static ArrayList<String> selectedAlbums, selectedWatchedAlbums;
    /**
     * Grid entries holding a 200 by 200 cover thumbnail and a label such as "Camera (42)";
     * watchedAlbumItems reuses the very objects taken from allAlbumItems.
     */
    static ArrayList<GridItem> allAlbumItems, watchedAlbumItems;
    static HashMap<String, Integer> albumCounts; // map each album name to the number of images inside the album
    /**
     * Assigned by the section fragments. LoadAlbumsTask and refreshWatchedAlbums set adapters on
     * them, so both grids must exist before either runs.
     */
    static GridView phoneGrid, watchGrid;
    static Button removeFromWatchButton;
    /**
     * True while a sync should keep going. The cancel button and a lost connection clear it, and
     * the transfer loop checks it before each cursor row.
     */
    static boolean syncRunning;
    /**
     * Holds the activity itself, set in onCreate, and is cast back to Activity for dialogs, window
     * flags, permission requests and the purchase flow, so it has to be an Activity and not an
     * application context.
     */
    static Context appContext;
    /**
     * Hours between automatic syncs: one of 0, 1, 6, 12, 24, 168 or 730, where 0 means off;
     * persisted under "autosync".
     */
    static int autoSyncHours;
    SectionsPagerAdapter pagerAdapter;
    /**
     * Decode parameters read by performSync for every image. Sampling keeps both sides above
     * targetSize where it can, and the longer side at or below maxDecodeSize; applyImageQuality
     * swaps in one of three presets.
     */
    private static int targetSize = 295, maxDecodeSize = 1000;
    /**
     * Index of the chosen quality preset, 0 to 2, persisted under "image_quality" and read back in
     * onCreate.
     */
    private int imageQuality;
    /**
     * Written by billing callbacks and read on the sync worker thread, hence volatile.
     * billingReady turns true once setup has finished, whether or not setup succeeded.
     */
    private static volatile boolean upgraded, billingReady;
    /**
     * Number of launches so far, incremented once per onCreate and stored in preferences; the
     * rating dialog waits until it reaches three.
     */
    private int launchCount = 0;
    private boolean ratingDialogShown = false;
    private static IabHelper billingHelper;
    /**
     * permissionRequestCode ties the storage permission request to its result. jpegQuality is the
     * JPEG quality for every transferred image. maxThumbSize caps the longer decoded side of album
     * covers.
     */
    private static final int permissionRequestCode = 17, jpegQuality = 70, maxThumbSize = 900;
    /**
     * Decide which section fragment asks for storage permission: only the first fragment created
     * asks, so the user sees one system prompt rather than two.
     */
    private static boolean permissionGranted, phoneFragmentCreated, watchFragmentCreated;
    /**
     * Set once album loading has started, so the second fragment to finish its view does not start
     * another load.
     */
    private static boolean albumsLoaded;
    /**
     * Pager page indices; the matching fragment section numbers are one higher.
     */
    private static final int phoneSectionIndex = 0, watchSectionIndex = 1;
    /**
     * 0 sends each image as a single MessageClient message, and 1 streams it over its own
     * ChannelClient channel; persisted under "sync_method".
     */
    private static int syncMethod;
    private static Button addToWatchButton, phoneSyncButton, watchSyncButton;
    /**
     * Each is set once its fragment has wired its views. Loading starts only when both are true,
     * because onPostExecute touches both grids and both progress overlays.
     */
    private static boolean phoneViewReady, watchViewReady;
    private static FrameLayout phoneProgressLayout, watchProgressLayout;
    /**
     * Limits the intro check to once per activity creation, even though onCreateView runs for both
     * fragments.
     */
    private static boolean introShown;
    /**
     * Mirrors isFinishing() in a static field, so the static helpers can skip showing dialogs on
     * an activity that is going away; onResume clears it.
     */
    private static boolean finishing;
    /**
     * The wearable node chosen for syncing. It is set on a separate thread by onCapabilityChanged,
     * or lazily by performSync, so volatile keeps both threads seeing the same value.
     */
    private static volatile Node wearNode;
    /**
     * Paths understood by the wearable side. The two transfer paths get the album name, an
     * underscore and a timestamp appended.
     */
    private static final String testPath = "/com.elmetra.gallery.test";
    private static final String createFolderPath = "/com.elmetra.gallery.createFolder";
    private static final String deleteFolderPath = "/com.elmetra.gallery.deleteFolder";
    private static final String startActivityPath = "/com.elmetra.gallery.startActivity";
    private static final String transferBitmapMsgPath = "/com.elmetra.gallery.transferBitmapMsg";
    private static final String transferBitmapPath = "/com.elmetra.gallery.transferBitmap";
    /**
     * Capability advertised by the wearable app. It is used both to register the change listener
     * and to look up reachable nodes.
     */
    private static final String capabilityName = "com.elmetra.gallery.capability";
    /**
     * The most recent sync, kept so onRestoreInstanceState can cancel it.
     */
    private static SyncTask syncTask;

    /**
     * Rebuilds every album list from scratch on the worker thread, then hands the results to both
     * grids in onPostExecute on the main thread.
     */
    private static class LoadAlbumsTask extends AsyncTask<Void, Integer, Void> // loads all albums and first image thumbnail in background
    {
        @Override
        protected Void doInBackground(Void... args)
        {
            // Every shared list and the count map are replaced with new empty ones first. An early
            // return for a missing cursor therefore leaves empty lists rather than stale or null
            // ones.
            selectedAlbums = new ArrayList<>();

            allAlbumNames = new ArrayList<>();
            allAlbumItems = new ArrayList<>();
            albumCounts = new HashMap<>();
            watchedAlbumNames = new ArrayList<>();
            watchedAlbumItems = new ArrayList<>();
            selectedWatchedAlbums = new ArrayList<>();
            // Data on each album's cover image, kept only until the thumbnails are built. The path
            // and the MediaStore width and height let a sample size be chosen without decoding the
            // file first.
            HashMap<String, String> albumFirstImagePath = new HashMap<>();
            HashMap<String, Integer> albumFirstImageWidth = new HashMap<>();
            HashMap<String, Integer> albumFirstImageHeight = new HashMap<>();
            String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
            final Uri allImagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // Rows come newest first by DATE_TAKEN, so the first usable row met for each album
            // supplies its cover.
            final Cursor allImagesCursor = appContext.getContentResolver().query(allImagesUri, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
            String albumName;
            if (allImagesCursor != null)
            {
                // getColumnIndexOrThrow throws if the provider lacks a requested column, rather
                // than returning -1 and reading wrong data.
                final int imagePathColumn = allImagesCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                final int albumNameColumn = allImagesCursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                final int widthColumn = allImagesCursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
                final int heightColumn = allImagesCursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);
                String location;
                while (allImagesCursor.moveToNext())
                {
                    albumName = allImagesCursor.getString(albumNameColumn);
                    // Rows without a bucket name belong to no album; they are skipped and not
                    // counted anywhere.
                    if (albumName == null) continue;
                    // contains() is a linear scan, so this loop costs albums times rows. Each name
                    // still appears at most once in the list.
                    if (!allAlbumNames.contains(albumName))
                    {
                        location = allImagesCursor.getString(imagePathColumn);
                        // A first row with no file path does not create the album. A later row
                        // with a path will, becoming the cover, and the count starts at 1 from
                        // that row.
                        if (location != null)
                        {
                            allAlbumNames.add(albumName);
                            albumCounts.put(albumName, 1);
                            albumFirstImagePath.put(albumName, location);
                            albumFirstImageWidth.put(albumName, allImagesCursor.getInt(widthColumn));
                            albumFirstImageHeight.put(albumName, allImagesCursor.getInt(heightColumn));
                        }
                    }
                    else
                    {
                        // For an album already seen, only the count changes. Example: three more
                        // rows from "Camera" after its first row give a count of 4.
                        albumCounts.put(albumName, albumCounts.get(albumName) + 1);
                    }
                }
                // Closed on the normal path; the else branch below only runs when no cursor was
                // returned.
                allImagesCursor.close();
            }
            else
            {
                new Handler(Looper.getMainLooper()).post(new Runnable() // a toast needs the main thread's looper
                {
                    @Override
                    public void run()
                    {
                        Toast errorToast = Toast.makeText(appContext, appContext.getString(R.string.error_loading_images), Toast.LENGTH_LONG);
                        errorToast.setGravity(Gravity.CENTER, 0, 0);
                        errorToast.show();
                    }
                });
                // Returning early still triggers onPostExecute, which installs the empty lists and
                // enables the sync buttons; startSync then reports that no albums are selected.
                return null;
            }

            // Orders albums by image count, largest first. Equal counts keep cursor order because
            // Collections.sort is stable: Camera 120, Screenshots 45 and Downloads 45 stay in that
            // order if Screenshots came first.
            Collections.sort(allAlbumNames, new Comparator<String>()
            {
                @Override
                public int compare(String s1, String s2)
                {
                    return albumCounts.get(s2).compareTo(albumCounts.get(s1));
                }
            });

            int inSampleSize, orientation;
            for (String s : allAlbumNames)
            {
                albumName = s;
                orientation = 0;
                // Cover thumbnails are 200 by 200, so sampling aims at that size while capping the
                // longer decoded side at maxThumbSize. A 4000 by 3000 cover gets sample size 8 and
                // decodes at 500 by 375.
                inSampleSize = calculateInSampleSize(albumFirstImageWidth.get(s), albumFirstImageHeight.get(s), 200, 200, maxThumbSize);
                try
                {
                    // Reads the EXIF orientation so the cover can be turned upright. A read
                    // failure is logged and the cover stays unrotated.
                    ExifInterface exif = new ExifInterface(albumFirstImagePath.get(s));
                    int orient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    // Maps the EXIF tag to degrees of clockwise rotation. Mirrored or transposed
                    // tags fall to default and keep 0.
                    switch (orient)
                    {
                        case ExifInterface.ORIENTATION_NORMAL:
                            orientation = 0;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            orientation = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            orientation = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            orientation = 270;
                            break;
                        default:
                            break;
                    }
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
                catch (NullPointerException ex)
                {
                    ex.printStackTrace();
                }
                // A file that cannot be decoded yields null, and createThumbnail passes null
                // through, so the grid item is built without an image.
                Bitmap firstImageBitmap = decodeBitmapFile(albumFirstImagePath.get(s), inSampleSize);
                firstImageBitmap = createThumbnail(firstImageBitmap, 200, 200, orientation);
                // The label shows the name and count, e.g. "Camera (120)". Items are added in
                // allAlbumNames order, so the list index, the item index and the grid position
                // stay equal.
                allAlbumItems.add(new GridItem(firstImageBitmap, albumName + " (" + String.valueOf(albumCounts.get(s)) + ")"));
            }

            // The watch set is the list of files in the private folders_watch directory, one empty
            // file per watched album name. Names whose album no longer exists in MediaStore are
            // ignored here but not deleted.
            for (String f : appContext.getDir("folders_watch", Context.MODE_PRIVATE).list())
                if (allAlbumNames.indexOf(f) != -1)
                    watchedAlbumNames.add(f);

            // Same count ordering as the phone list, so both grids show albums in the same
            // relative order.
            Collections.sort(watchedAlbumNames, new Comparator<String>()
            {
                @Override
                public int compare(String s1, String s2)
                {
                    return albumCounts.get(s2).compareTo(albumCounts.get(s1));
                }
            });

            int newIndex;
            for (String f : watchedAlbumNames)
            {
                // indexOf always finds the name, because only names present in allAlbumNames were
                // kept above. The watch grid thus shows the very GridItem objects of the phone
                // grid.
                newIndex = allAlbumNames.indexOf(f);
                watchedAlbumItems.add(allAlbumItems.get(newIndex));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) // display albums in grid
        {
            // Hides the loading overlays of both pages. Both views exist, because loading only
            // starts once both fragments are ready.
            phoneProgressLayout.setVisibility(View.GONE);
            watchProgressLayout.setVisibility(View.GONE);

            //set the phone grid
            GridAdapter adapter = new GridAdapter(appContext, R.layout.grid_item, allAlbumItems);
            phoneGrid.setAdapter(adapter);
            // Multiple-choice mode lets several albums show as checked at once, matching the
            // selection lists that the item click handlers toggle.
            phoneGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);

            //set the watch grid
            adapter = new GridAdapter(appContext, R.layout.grid_item, watchedAlbumItems);
            watchGrid.setAdapter(adapter);
            watchGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);

            // Syncing becomes possible only from here; the fragments disabled both buttons when
            // they built them.
            enableButton(phoneSyncButton);
            enableButton(watchSyncButton);
        }
    }

    /**
     * Called only from the fragment that completes the pair of ready views, behind the
     * albumsLoaded guard, so one load runs per activity creation.
     */
    private static void startLoadingAlbums()
    {
        LoadAlbumsTask loadTask = new LoadAlbumsTask();
        loadTask.execute();
    }

    /**
     * Runs on the main thread from either sync button. It checks that some album is watched, then
     * that Google Play services are usable, and only then starts a SyncTask; every failure ends in
     * a toast or a dialog instead.
     */
    private static void startSync()
    {
        // An empty watch list, including the one left by a failed album load, stops here with a
        // hint toast.
        if (watchedAlbumNames.size() == 0)
        {
            Toast toast = Toast.makeText(appContext, appContext.getString(R.string.please_select_albums), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        int resultCode;
        GoogleApiAvailability apiAvailability = null;
        try
        {
            apiAvailability = GoogleApiAvailability.getInstance();
            // A NullPointerException from the availability check is recorded as the sentinel -100,
            // which is not a ConnectionResult code. The resolvable-error branch below is then
            // skipped and the plain not-supported dialog appears.
            resultCode = apiAvailability.isGooglePlayServicesAvailable(appContext);
        }
        catch (NullPointerException e)
        {
            resultCode = -100;
        }

        if (resultCode != ConnectionResult.SUCCESS) // Play services problem
        {
            if (resultCode != -100 && apiAvailability != null)
            {
                // Errors the user can fix get the Play services dialog. Its result returns to
                // onActivityResult with request code 9000, which registers the capability listener
                // again.
                if (apiAvailability.isUserResolvableError(resultCode))
                {
                    // The cast only works because appContext is the activity; getErrorDialog may
                    // return null, which is why the null check follows.
                    Dialog dialog = apiAvailability.getErrorDialog((Activity) appContext, resultCode, 9000);
                    if (!finishing && dialog != null)
                        dialog.show();
                    return;
                }
            }
            // Any other failure offers to write an email about the unsupported phone, or to
            // cancel.
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setMessage(appContext.getString(R.string.phone_not_supported, appContext.getString(R.string.title_section1).toLowerCase()));
            builder.setPositiveButton(appContext.getString(R.string.send_email), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                    intent.putExtra(Intent.EXTRA_SUBJECT, appContext.getString(R.string.app_name));
                    if (intent.resolveActivity(appContext.getPackageManager()) != null)
                        appContext.startActivity(intent);
                }
            });
            builder.setNegativeButton(appContext.getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // do nothing
                }
            });
            if (!finishing)
            {
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
        else // Play services available
        {
            // A new task is made each time because an AsyncTask can execute only once; the static
            // reference lets onRestoreInstanceState cancel it.
            syncTask = new SyncTask();
            syncTask.execute();
        }
    }

    /**
     * Shown when performSync returns false while syncRunning is still set: no node was found or
     * the test message failed. The positive button opens the Android Wear app, or offers its store
     * page if it cannot be launched.
     */
    private static void showNotConnectedDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setTitle(appContext.getString(R.string.not_connected));
        builder.setMessage(appContext.getString(R.string.not_connected_message1) + " " + appContext.getString(R.string.title_section1).toLowerCase(Locale.US) + " " + appContext.getString(R.string.not_connected_message2));
        builder.setPositiveButton(appContext.getString(R.string.launch_android_wear_app), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                PackageManager packageManager = appContext.getPackageManager();
                try
                {
                    // getLaunchIntentForPackage returns null when the package is missing or has no
                    // launcher entry. That case and a failed start lead to the same app-not-found
                    // dialog.
                    Intent launchIntent = packageManager.getLaunchIntentForPackage("com.google.android.wearable.app");
                    if (launchIntent != null)
                        appContext.startActivity(launchIntent);
                    else
                        MainScreen.showAppNotFoundDialog(appContext.getString(R.string.app_not_found_message_android_wear), "com.google.android.wearable.app");
                }
                catch (ActivityNotFoundException e)
                {
                    MainScreen.showAppNotFoundDialog(appContext.getString(R.string.app_not_found_message_android_wear), "com.google.android.wearable.app");
                }
            }
        });
        builder.setNegativeButton(appContext.getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // do nothing
            }
        });
        if (!finishing)
        {
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Shown after a sync in which an image failed and the follow-up test message also failed, so
     * the transfer loop stopped part way.
     */
    private static void showDisconnectedDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setTitle(appContext.getString(R.string.disconnected));
        builder.setMessage(appContext.getString(R.string.disconnected_message));
        builder.setPositiveButton(appContext.getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // do nothing
            }
        });
        if (!finishing)
        {
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Runs one sync. onPreExecute sets flags and builds the progress dialog on the main thread,
     * and performSync makes every blocking Wearable call on the worker thread. showSyncResult then
     * picks the closing message from the returned value and from syncRunning, errorOccurred and
     * disconnected.
     */
    private static class SyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        /**
         * Descriptions of images that could not be sent while the connection stayed up; listed in
         * the result dialog for upgraded users.
         */
        private ProgressDialog progressDialog;
        private ArrayList<String> failedImages;
        private boolean disconnected = false;
        /**
         * Reset to false in onPreExecute, and set true again only when the media cursor cannot be
         * opened.
         */
        private boolean errorOccurred = true;

        @Override
        protected Boolean doInBackground(Void... args)
        {
            return performSync();
        }

        /**
         * Receives publishProgress values on the main thread: -1 is the signal to show the dialog,
         * and anything else is a percentage from 0 to 100.
         */
        protected void updateProgress(Integer... values)
        {
            // Updates are dropped while the activity finishes, so no dialog is shown or changed on
            // a closing window.
            if (finishing)
                return;
            if (values[0] == -1) // show the dialog
            {
                progressDialog.show();
                return;
            }
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPreExecute()
        {
            ((Activity) appContext).getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The flag above keeps the screen on for the whole sync until showSyncResult or
            // onCancelled clears it. syncRunning is raised before doInBackground starts, so the
            // cancel button can lower it at any point.
            syncRunning = true;
            disconnected = false;
            errorOccurred = false;
            failedImages = new ArrayList<>();
            // The dialog is configured now but shown only when performSync publishes -1 after a
            // successful test message, so a failed connection never flashes it. A null number
            // format hides the count and leaves the percentage.
            progressDialog = new ProgressDialog(appContext);
            progressDialog.setMessage(appContext.getString(R.string.syncing_message));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Cancel interrupts no Wearable call; it only clears syncRunning. The transfer loop
            // stops at the next cursor row and showSyncResult takes its cancelled branch.
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, appContext.getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    syncRunning = false;
                }
            });
        }

        /**
         * If syncRunning is still set, a false result gives the not-connected dialog and a true
         * one the success dialog. If it was cleared, a cursor failure shows the error toast and a
         * lost link the disconnected dialog; a plain cancel shows nothing.
         */
        protected void showSyncResult(Boolean result)
        {
            ((Activity) appContext).getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try
            {
                // dismiss can throw IllegalArgumentException when the dialog's window is no longer
                // attached; that exception is ignored.
                if (!finishing && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
            catch (final IllegalArgumentException e)
            {
                // ignore
            }
            if (syncRunning)
            {
                // A false result with syncRunning still set means no wearable answered, so only
                // the not-connected dialog is shown.
                if (!result)
                {
                    showNotConnectedDialog();
                    return;
                }
                AlertDialog dialog;
                // Upgraded users see the list of images that failed. Free users see an upgrade
                // offer instead, since their sync may have stopped at the free cap.
                if (upgraded)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    String message = appContext.getString(R.string.sync_sucess_message);
                    if (failedImages.size() > 0)
                    {
                        message += "\n\n" + appContext.getResources().getString(R.string.not_transferred_images);
                        // Each failed image adds a blank line and a description built from two
                        // string resources, along the lines of image "IMG_1.jpg" from album
                        // "Camera".
                        for (String f : failedImages)
                            message += "\n\n" + f;
                    }
                    builder.setMessage(message);
                    builder.setPositiveButton(appContext.getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // do nothing
                        }
                    });
                    if (!finishing)
                    {
                        dialog = builder.create();
                        dialog.show();
                    }
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle(appContext.getString(R.string.sync_sucess_message));
                    builder.setMessage(appContext.getString(R.string.sync_sucess_free_version_message));
                    builder.setPositiveButton(appContext.getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // do nothing
                        }
                    });
                    builder.setNegativeButton(appContext.getString(R.string.upgrade), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            launchPurchase();
                        }
                    });
                    if (!finishing)
                    {
                        dialog = builder.create();
                        dialog.show();
                    }
                }
            }
            else // sync cancelled...
            {
                // Reached whenever syncRunning was cleared: by the cancel button, a lost
                // connection or a missing cursor.
                if (errorOccurred) // error occurred when loading cursor
                {
                    Toast toast = Toast.makeText(appContext, appContext.getString(R.string.error_transferring_images), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                // Only a failed re-test after a failed transfer sets disconnected; a user cancel
                // leaves it false.
                if (disconnected)
                    showDisconnectedDialog();
            }
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Runs on the main thread after doInBackground, unless the task was cancelled.
            showSyncResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            updateProgress(values);
        }

        /**
         * A cancel from onRestoreInstanceState lands here instead of in onPostExecute, so only the
         * screen-on flag has to be undone.
         */
        @Override
        protected void onCancelled()
        {
            ((Activity) appContext).getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        /**
         * Returns false when no node is known, its id cannot be read or the test message fails.
         * Returns true once the wearable has answered, whether or not every image got through. It
         * first aligns the wearable's folders with the watch list, then walks the media cursor
         * sending each unsent image and publishing progress.
         */
        protected Boolean performSync()
        {
            int maxTransfers = 0, numberTransferred = 0, progress = -1;
            // With no node from the capability listener yet, a blocking lookup runs here.
            // Tasks.await must not run on the main thread, which is one reason this work sits in
            // doInBackground.
            if (wearNode == null)
            {
                wearNode = findCapableNode();
                if (wearNode == null)
                    return false;
            }
            String nodeId;
            try
            {
                // The capability thread can replace or clear wearNode at any moment; a
                // NullPointerException here counts as having no node.
                nodeId = wearNode.getId();
            }
            catch (NullPointerException ex)
            {
                // node has been lost
                return false;
            }

            // test connection
            Task<Integer> sendMsgTask = Wearable.getMessageClient(appContext).sendMessage(nodeId, testPath, null);
            // The empty test message proves the node is reachable before any work starts; an
            // exception means not connected.
            try
            {
                Tasks.await(sendMsgTask);
            }
            catch (ExecutionException e)
            {
                return false;
            }
            catch (InterruptedException e)
            {
                return false;
            }

            // Only a successful test message leads to work; an unsuccessful task falls to the
            // final else and returns false.
            if (sendMsgTask.isSuccessful()) // connected
            {
                // progress starts at -1, so -1 only means "show". The first real percentage, 0 or
                // more, is then always published.
                publishProgress(-1); // show the progress dialog while creating the media cursor

                // create media cursor
                final Uri allImagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
                // Same newest-first order as the album loader. DISPLAY_NAME names the marker file,
                // and DATE_TAKEN goes into the transfer path.
                final Cursor allImagesCursor = appContext.getContentResolver().query(allImagesUri, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");

                // Clearing syncRunning routes showSyncResult to its cancelled branch, where
                // errorOccurred produces the error toast.
                if (allImagesCursor == null)
                {
                    errorOccurred = true;
                    syncRunning = false; // abort sync
                    return false;
                }

                int pathColumn = allImagesCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                int albumColumn = allImagesCursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int dateColumn = allImagesCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
                int nameColumn = allImagesCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                int widthColumn = allImagesCursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
                int heightColumn = allImagesCursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);

                // Each subfolder here is named after an album and holds one empty file per image
                // already sent, named by the image's display name.
                File transferDir = appContext.getDir("transferred_images", Context.MODE_PRIVATE);

                // determine the number of files to be transferred
                for (String a : allAlbumNames)
                {
                    // Every known album is visited once: watched ones are prepared on both sides,
                    // unwatched ones are cleared on both sides.
                    if (a != null)
                    {
                        if (watchedAlbumNames.contains(a))
                        {
                            // maxTransfers becomes the total image count of the watched albums;
                            // watching Camera with 120 and Screenshots with 45 gives 165.
                            maxTransfers += albumCounts.get(a);
                            // Asks the wearable to create a folder for the album, with the name as
                            // bytes in the platform charset. A failure is only logged and syncing
                            // continues.
                            sendMsgTask = Wearable.getMessageClient(appContext).sendMessage(nodeId, createFolderPath, a.getBytes());
                            try
                            {
                                Tasks.await(sendMsgTask);
                            }
                            catch (ExecutionException e)
                            {
                                e.printStackTrace();
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }

                            (new File(transferDir, a)).mkdir();
                        }
                        else // a is not being watched
                        {
                            // delete transferred folder
                            sendMsgTask = Wearable.getMessageClient(appContext).sendMessage(nodeId, deleteFolderPath, a.getBytes());
                            // Asks the wearable to drop its copy of an unwatched album. This is
                            // sent for every unwatched album, even ones never synced, and failures
                            // are only logged.
                            try
                            {
                                Tasks.await(sendMsgTask);
                            }
                            catch (ExecutionException e)
                            {
                                e.printStackTrace();
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }

                            // Local markers of an unwatched album are removed too, so watching it
                            // again sends every image anew. listFiles goes one level deep, which
                            // matches the flat marker layout.
                            File dir = new File(transferDir, a);
                            if (dir.exists())
                            {
                                File[] files = dir.listFiles();
                                if (files != null)
                                {
                                    for (File f : files)
                                        f.delete();
                                }
                                dir.delete();
                            }
                        }
                    }
                }

                int newProgress;
                Bitmap bitmap;
                String path;
                // One pass over all images. Rows from unwatched albums are skipped and do not
                // count toward progress.
                while (allImagesCursor.moveToNext())
                {
                    // Checked once per row, so a cancel or a lost connection takes effect before
                    // the next image.
                    if (!syncRunning)
                        break;

                    String nextAlbum = allImagesCursor.getString(albumColumn);

                    // Only rows whose bucket is on the watch list are handled; contains() scans
                    // the list, which stays short.
                    if (nextAlbum != null && watchedAlbumNames.contains(nextAlbum)) // image is from an Album that should be transferred
                    {
                        String fileName;
                        try
                        {
                            // A failed read still counts as processed, so progress can reach 100;
                            // the image is listed with its name shown as null.
                            fileName = allImagesCursor.getString(nameColumn);
                        }
                        catch (NullPointerException e)
                        {
                            ++numberTransferred;
                            failedImages.add(appContext.getResources().getString(R.string.image_from_album_1) + " \"" + null + "\" " + appContext.getResources().getString(R.string.image_from_album_2) + " \"" + nextAlbum + "\"");
                            continue;
                        }

                        // A null display name gives no file to mark, so the image is counted and
                        // listed as failed instead.
                        if (fileName != null)
                        {
                            File nextAlbumDirectory = new File(transferDir, nextAlbum);
                            File nextImage = new File(nextAlbumDirectory, fileName);

                            // A marker with this display name means the image was sent before.
                            // Such images, and any later image with the same name in the same
                            // album, are skipped but still counted for progress.
                            if (!nextImage.exists()) // image has not already been transferred
                            {
                                if (!upgraded) // the free version stops syncing once 20 images have been transferred
                                {
                                    // Counts every marker file across all album folders, so the
                                    // cap includes images sent in earlier syncs. At 20 the loop
                                    // breaks and the sync ends as a success.
                                    int transferredCount = 0;
                                    for (File albumDir : transferDir.listFiles())
                                    {
                                        if (albumDir.isDirectory())
                                            transferredCount += albumDir.listFiles().length;
                                    }
                                    if (transferredCount >= 20)
                                        break;
                                }

                                path = allImagesCursor.getString(pathColumn);
                                String mediaTimestamp;
                                try
                                {
                                    // String.valueOf turns a null column into the text "null",
                                    // which is why that text is checked. In either case the
                                    // current time in milliseconds is used instead.
                                    mediaTimestamp = String.valueOf(allImagesCursor.getString(dateColumn));
                                    if (mediaTimestamp.equals("null"))
                                        mediaTimestamp = String.valueOf(System.currentTimeMillis());
                                }
                                catch (NullPointerException e)
                                {
                                    mediaTimestamp = String.valueOf(System.currentTimeMillis());
                                }

                                // Uses the MediaStore width and height and the current quality
                                // preset. A 4000 by 3000 photo at the default preset (295, 1000)
                                // gets sample size 8 and decodes at 500 by 375.
                                int inSampleSize = calculateInSampleSize(allImagesCursor.getInt(widthColumn), allImagesCursor.getInt(heightColumn), targetSize, targetSize, maxDecodeSize);
                                bitmap = decodeBitmapFile(path, inSampleSize);

                                // A file that cannot be decoded skips rotation, encoding and
                                // sending, and is listed as failed in the else branch.
                                if (bitmap != null)
                                {
                                    // Account for issues with image orientation
                                    try
                                    {
                                        // Unlike the cover path, the image keeps its full decoded
                                        // size and is only rotated. A 90 or 270 degree turn swaps
                                        // the sides, so 500 by 375 becomes 375 by 500.
                                        ExifInterface exif = new ExifInterface(path);
                                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                                        switch (orientation)
                                        {
                                            case ExifInterface.ORIENTATION_NORMAL:
                                                break;
                                            case ExifInterface.ORIENTATION_ROTATE_90:
                                                Matrix matrix = new Matrix();
                                                matrix.postRotate(90);
                                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                                break;
                                            case ExifInterface.ORIENTATION_ROTATE_180:
                                                matrix = new Matrix();
                                                matrix.postRotate(180);
                                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                                break;
                                            case ExifInterface.ORIENTATION_ROTATE_270:
                                                matrix = new Matrix();
                                                matrix.postRotate(270);
                                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    catch (IOException ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                    catch (NullPointerException e)
                                    {
                                        e.printStackTrace();
                                    }

                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    // Every transfer is a JPEG at quality 70 held wholly in
                                    // memory; both sync methods send these same bytes.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, stream);
                                    boolean success;

                                    // syncMethod is read per image, so a change made in the sync
                                    // method dialog mid-sync takes effect from the next image.
                                    if (syncMethod == 0) // use message client
                                    {
                                        // The album and timestamp travel in the path, e.g. the
                                        // base path followed by "Camera_1234", and the JPEG bytes
                                        // are the payload. Success requires the awaited task to
                                        // have succeeded.
                                        sendMsgTask = Wearable.getMessageClient(appContext).sendMessage(nodeId, transferBitmapMsgPath + nextAlbum + "_" + mediaTimestamp, stream.toByteArray());
                                        try
                                        {
                                            Tasks.await(sendMsgTask);
                                            success = sendMsgTask.isSuccessful();
                                        }
                                        catch (ExecutionException e)
                                        {
                                            success = false;
                                            e.printStackTrace();
                                        }
                                        catch (InterruptedException e)
                                        {
                                            success = false;
                                            e.printStackTrace();
                                        }
                                    }
                                    else // use channel client
                                    {
                                        ChannelClient channelClient = Wearable.getChannelClient(appContext);
                                        // The channel path carries the same album and timestamp
                                        // suffix. Each image gets its own channel, which is
                                        // opened, written once and closed.
                                        Task<ChannelClient.Channel> openChannelTask = channelClient.openChannel(nodeId, transferBitmapPath + nextAlbum + "_" + mediaTimestamp);
                                        ChannelClient.Channel channel;
                                        try
                                        {
                                            Tasks.await(openChannelTask);
                                            success = openChannelTask.isSuccessful();
                                        }
                                        catch (ExecutionException e)
                                        {
                                            success = false;
                                            e.printStackTrace();
                                        }
                                        catch (InterruptedException e)
                                        {
                                            success = false;
                                            e.printStackTrace();
                                        }
                                        // now write data
                                        if (success) // successfully opened channel
                                        {
                                            try
                                            {
                                                // getResult yields the opened channel, and the
                                                // output stream comes from a second awaited task.
                                                // Any failure along the way leaves success false.
                                                channel = openChannelTask.getResult();
                                                Task<OutputStream> getOutputTask = channelClient.getOutputStream(channel);
                                                OutputStream out = null;
                                                try
                                                {
                                                    Tasks.await(getOutputTask);
                                                    success = getOutputTask.isSuccessful();
                                                }
                                                catch (ExecutionException e)
                                                {
                                                    success = false;
                                                    e.printStackTrace();
                                                }
                                                catch (InterruptedException e)
                                                {
                                                    success = false;
                                                    e.printStackTrace();
                                                }
                                                if (success)
                                                {
                                                    try
                                                    {
                                                        out = getOutputTask.getResult();
                                                        out.write(stream.toByteArray());
                                                    }
                                                    catch (IllegalStateException ex)
                                                    {
                                                        ex.printStackTrace();
                                                        success = false;
                                                    }
                                                    catch (RuntimeException | IOException ex)
                                                    {
                                                        ex.printStackTrace();
                                                        success = false;
                                                    }
                                                    // The stream is closed whether or not the write
                                                    // failed; close errors are logged and do not change
                                                    // success.
                                                    if (out != null)
                                                    {
                                                        try
                                                        {
                                                            out.close();
                                                        }
                                                        catch (IllegalStateException ex)
                                                        {
                                                            ex.printStackTrace();
                                                        }
                                                        catch (RuntimeException ex)
                                                        {
                                                            ex.printStackTrace();
                                                        }
                                                    }
                                                }
                                                try
                                                {
                                                    // The channel is closed even when no stream was
                                                    // obtained, so no channel stays open for a finished
                                                    // image.
                                                    channelClient.close(channel);
                                                }
                                                catch (IllegalStateException ex)
                                                {
                                                    ex.printStackTrace();
                                                }
                                                catch (RuntimeException ex)
                                                {
                                                    ex.printStackTrace();
                                                }

                                            }
                                            catch (IOException e)
                                            {
                                                e.printStackTrace();
                                                success = false;
                                            }
                                            catch (NullPointerException e)
                                            {
                                                e.printStackTrace();
                                                success = false;
                                            }
                                        }
                                    }

                                    // Only a confirmed send creates the marker. If createNewFile
                                    // fails, the image is sent again on the next sync.
                                    if (success) // Async task was successful or data was written to channel without an exception
                                    {
                                        try
                                        {
                                            nextImage.createNewFile(); // to indicate image has been transferred
                                        }
                                        catch (IOException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                    else // transfer failed
                                    {
                                        // Check if still connected
                                        sendMsgTask = Wearable.getMessageClient(appContext).sendMessage(nodeId, testPath, null);
                                        // A second test message tells a bad image apart from a
                                        // dropped link.
                                        try
                                        {
                                            Tasks.await(sendMsgTask);
                                            success = sendMsgTask.isSuccessful();
                                        }
                                        catch (ExecutionException e)
                                        {
                                            success = false;
                                            e.printStackTrace();
                                        }
                                        catch (InterruptedException e)
                                        {
                                            success = false;
                                            e.printStackTrace();
                                        }

                                        // If the node is still reachable, only this image is
                                        // listed as failed. Otherwise syncRunning is cleared, the
                                        // loop stops at the next row and the disconnected dialog
                                        // follows.
                                        if (success)
                                        {
                                            failedImages.add(appContext.getResources().getString(R.string.image_from_album_1) + " \"" + fileName + "\" " + appContext.getResources().getString(R.string.image_from_album_2) + " \"" + nextAlbum + "\"");
                                        }
                                        else
                                        {
                                            syncRunning = false;
                                            disconnected = true; // this causes a disconnected dialog to be displayed
                                        }
                                    }
                                }
                                else // bitmap is null
                                {
                                    // Undecodable files are listed without a connection check and
                                    // get no marker, so they are tried again next sync.
                                    failedImages.add(appContext.getResources().getString(R.string.image_from_album_1) + " \"" + fileName + "\" " + appContext.getResources().getString(R.string.image_from_album_2) + " \"" + nextAlbum + "\"");
                                }
                            }
                        }
                        else // fileName is null
                        {
                            // Counted as processed for progress, but no marker is written.
                            ++numberTransferred;
                            failedImages.add(appContext.getResources().getString(R.string.image_from_album_1) + " \"" + fileName + "\" " + appContext.getResources().getString(R.string.image_from_album_2) + " \"" + nextAlbum + "\"");
                            continue;
                        }

                        ++numberTransferred;
                        // Whole percent of images processed; 33 of 165 gives 20. Repeated values
                        // are not republished, so at most 101 percentage updates are sent.
                        newProgress = (int) (((float) numberTransferred / (float) maxTransfers) * 100f); // integer percentage
                        if (newProgress > progress) // avoid calling onProgressUpdate() too often
                        {
                            publishProgress(newProgress);
                            progress = newProgress;
                        }
                    }
                }
                // Reached after a full pass, a cancel, a lost connection or the free cap, so in
                // each case the cursor is closed and the start message below is sent, with
                // failures only logged.
                allImagesCursor.close();

                // tell the wear app to start its activity
                sendMsgTask = Wearable.getMessageClient(appContext).sendMessage(nodeId, startActivityPath, null);
                try
                {
                    Tasks.await(sendMsgTask);
                }
                catch (ExecutionException e)
                {
                    e.printStackTrace();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                // Also true after a cancel or a disconnect; showSyncResult tells those cases apart
                // through syncRunning.
                return true; // connected
            }
            else // not connected
            {
                return false;
            }
        }
    }

    /**
     * One page of the pager, chosen by the section number in its arguments: 1 is the phone album
     * grid and 2 the watch grid. Views are stored in the activity's static fields, so the tasks
     * and buttons use those of the latest fragment built.
     */
    public static class SectionFragment extends android.app.Fragment
    {
        private static final String SECTION_NUMBER_KEY = "section_number";

        public SectionFragment()
        {
        }

        /**
         * Arguments survive recreation of the fragment by the system, unlike constructor
         * parameters, so the section number travels in a Bundle.
         */
        public static SectionFragment newInstance(int sectionNumber)
        {
            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            args.putInt(SECTION_NUMBER_KEY, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // Section numbers other than 1 or 2 match no case and leave rootView null.
            int sectionNumber = getArguments().getInt(SECTION_NUMBER_KEY);
            View rootView = null;
            switch (sectionNumber)
            {
                case 1:
                    rootView = inflater.inflate(R.layout.fragment_phone, container, false);
                    MainScreen.phoneFragmentCreated = true;
                    // Only the first fragment created asks for permission; the other returns its
                    // bare layout. After a grant, onRequestPermissionsResult resets the pager
                    // adapter, the pages are built again and this check passes.
                    if (!permissionGranted)
                    {
                        if (!MainScreen.watchFragmentCreated)
                        {
                            permissionGranted = hasStoragePermission();
                        }
                        if (!permissionGranted)
                        {
                            return rootView;
                        }
                    }
                    // From here on, the static fields point at this fragment's views.
                    phoneProgressLayout = (FrameLayout) rootView.findViewById(R.id.progressBarLayoutPhone);

                    addToWatchButton = (Button) rootView.findViewById(R.id.buttonAddToWatch);
                    disableButton(addToWatchButton);

                    phoneGrid = (GridView) rootView.findViewById(R.id.albumsPhoneGridView);
                    // Grid position equals the index in allAlbumNames; a position outside the list
                    // is ignored. Tapping toggles the album in selectedAlbums, and the add button
                    // is enabled only while at least one album is selected.
                    phoneGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
                        {
                            String albumName;
                            try
                            {
                                albumName = allAlbumNames.get(pos);
                            }
                            catch (IndexOutOfBoundsException ex)
                            {
                                return;
                            }
                            if (selectedAlbums.contains(albumName))
                            {
                                selectedAlbums.remove(albumName);
                            }
                            else
                            {
                                selectedAlbums.add(albumName);
                            }

                            if (selectedAlbums.size() > 0)
                                enableButton(addToWatchButton);
                            else
                                disableButton(addToWatchButton);
                        }
                    });

                    addToWatchButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Each selected album gets an empty file named after it in
                            // folders_watch. Names already present are left alone, so adding an
                            // album twice changes nothing.
                            if (selectedAlbums.size() > 0)
                            {
                                disableButton(addToWatchButton);
                                File watchDir = appContext.getDir("folders_watch", Context.MODE_PRIVATE);
                                File newDir;
                                for (String f : selectedAlbums)
                                {
                                    newDir = new File(watchDir, f);
                                    if (!newDir.exists())
                                    {
                                        // create watch tracking file
                                        try
                                        {
                                            newDir.createNewFile();
                                        }
                                        catch (IOException ex)
                                        {
                                            ex.printStackTrace();
                                        }
                                    }
                                }

                                // go to Watching view and refresh the watch grid
                                refreshWatchedAlbums();
                                // The pager switches to the watch page, whose grid now shows the
                                // new set.
                                viewPager.setCurrentItem(watchSectionIndex);

                                // Refresh the Phone grid
                                GridAdapter adapter = new GridAdapter(appContext, R.layout.grid_item, allAlbumItems);
                                // A fresh adapter redraws the phone grid, and the selection list
                                // is replaced right after, so both start with nothing selected.
                                phoneGrid.setAdapter(adapter);

                                selectedAlbums = new ArrayList<>();
                            }
                        }
                    });

                    phoneSyncButton = (Button) rootView.findViewById(R.id.buttonSync);
                    disableButton(phoneSyncButton); // enable the button when the albums have loaded
                    phoneSyncButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            startSync();
                        }
                    });
                    // Whichever fragment finishes second starts the single album load, so both
                    // grids and both overlays exist when onPostExecute runs.
                    phoneViewReady = true;
                    if (watchViewReady && !albumsLoaded)
                    {
                        albumsLoaded = true;
                        startLoadingAlbums();
                    }
                    break;
                case 2:
                    // The watch page mirrors the phone page, but its action button removes albums
                    // from the watch set.
                    rootView = inflater.inflate(R.layout.fragment_watch, container, false);
                    MainScreen.watchFragmentCreated = true;
                    if (!permissionGranted)
                    {
                        if (!phoneFragmentCreated)
                        {
                            permissionGranted = hasStoragePermission();
                        }
                        if (!permissionGranted)
                        {
                            return rootView;
                        }
                    }
                    watchProgressLayout = (FrameLayout) rootView.findViewById(R.id.progressBarLayoutWatch);
                    watchGrid = (GridView) rootView.findViewById(R.id.albumsWatchGridView);
                    removeFromWatchButton = (Button) rootView.findViewById(R.id.buttonRemoveFromWatch);
                    disableButton(removeFromWatchButton);

                    // Positions index watchedAlbumNames, which refreshWatchedAlbums rebuilds
                    // together with the grid adapter.
                    watchGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
                        {
                            String albumName;
                            try
                            {
                                albumName = watchedAlbumNames.get(pos);
                            }
                            catch (IndexOutOfBoundsException ex)
                            {
                                return;
                            }
                            if (selectedWatchedAlbums.contains(albumName))
                            {
                                selectedWatchedAlbums.remove(albumName);
                            }
                            else
                            {
                                selectedWatchedAlbums.add(albumName);
                            }

                            if (selectedWatchedAlbums.size() > 0)
                                enableButton(removeFromWatchButton);
                            else
                                disableButton(removeFromWatchButton);
                        }
                    });

                    removeFromWatchButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Deleting the marker file drops the album from the watch set. The
                            // wearable's copy and the local transfer markers go only on the next
                            // sync, which sends the delete message for every unwatched album.
                            if (selectedWatchedAlbums.size() > 0)
                            {
                                // Delete the watch tracking files
                                File watchDir = appContext.getDir("folders_watch", Context.MODE_PRIVATE);
                                File f;
                                for (String a : selectedWatchedAlbums)
                                {
                                    f = new File(watchDir, a);
                                    if (f.exists())
                                    {
                                        f.delete();
                                    }
                                }
                                // Rebuilding also clears selectedWatchedAlbums and disables this
                                // button.
                                refreshWatchedAlbums();
                            }
                        }
                    });

                    watchSyncButton = (Button) rootView.findViewById(R.id.buttonSync);
                    disableButton(watchSyncButton); // enable the button when the albums have loaded
                    watchSyncButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            startSync();
                        }
                    });
                    watchViewReady = true;
                    if (phoneViewReady && !albumsLoaded)
                    {
                        albumsLoaded = true;
                        startLoadingAlbums();
                    }
                    break;
            }

            // intro_dialog_show stays false until the intro has been shown once and is then stored
            // as true. The intro, and the attempt to open the store page on the watch, therefore
            // happen only on first use.
            if (!introShown)
            {
                introShown = true;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                boolean showDialog = prefs.getBoolean("intro_dialog_show", false);
                if (!showDialog)
                {
                    // Tries to open this app's store page on the watch; the helper retries by
                    // itself when the watch reports a failure.
                    openPlayStoreOnWatch(0);
                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    // The flags overload of Html.fromHtml exists from Android N on; older versions
                    // use the single-argument form.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        builder.setMessage(Html.fromHtml(getString(R.string.intro_dialog_message), Html.FROM_HTML_MODE_LEGACY));
                    } else{
                        builder.setMessage(Html.fromHtml(getString(R.string.intro_dialog_message)));
                    }
                    // Not cancelable, so the intro closes only through its OK button.
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
                    if (!finishing)
                    {
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                    // The flag is stored as soon as the dialog is built, even if finishing
                    // prevented it from showing.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("intro_dialog_show", true);
                    editor.apply();
                }
            }
            return rootView;
        }
    }

    /**
     * Two pages, phone and watch. getItem is asked only for a page whose fragment the
     * FragmentManager does not already hold.
     */
    public class SectionsPagerAdapter extends android.support.v13.app.FragmentPagerAdapter
    {
        public SectionsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public android.app.Fragment getItem(int position)
        {
            // Return a SectionFragment with the page number as an argument.
            return SectionFragment.newInstance(position + 1);
        }

        @Override
        public int getCount()
        {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Titles are upper-cased in the default locale and become the tab labels built in
            // onCreate.
            Locale l = Locale.getDefault();
            switch (position)
            {
                case phoneSectionIndex:
                    return getString(R.string.title_section1).toUpperCase(l);
                case watchSectionIndex:
                    return getString(R.string.title_section2).toUpperCase(l);
            }
            return null;
        }
    }

    /**
     * Rebuilds the watch lists from the marker files with the same filtering and ordering as
     * LoadAlbumsTask, then sets a new adapter on the watch grid. Needs the album load to have
     * finished, since it looks names up in allAlbumNames and albumCounts.
     */
    public static void refreshWatchedAlbums()
    {
        // Disabled first, because the selection list it acts on is about to be emptied.
        disableButton(removeFromWatchButton);

        watchedAlbumNames = new ArrayList<>();
        watchedAlbumItems = new ArrayList<>();
        selectedWatchedAlbums = new ArrayList<>();
        int newIndex;
        for (String f : appContext.getDir("folders_watch", Context.MODE_PRIVATE).list())
        {
            if (allAlbumNames.indexOf(f) != -1)
            {
                watchedAlbumNames.add(f);
            }
        }

        Collections.sort(watchedAlbumNames, new Comparator<String>()
        {
            @Override
            public int compare(String s1, String s2)
            {
                return albumCounts.get(s2).compareTo(albumCounts.get(s1));
            }
        });

        for (String f : watchedAlbumNames)
        {
            newIndex = allAlbumNames.indexOf(f);
            watchedAlbumItems.add(allAlbumItems.get(newIndex));
        }

        GridAdapter adapter = new GridAdapter(appContext, R.layout.grid_item, watchedAlbumItems);
        watchGrid.setAdapter(adapter);
    }

    /**
     * Offers the Play Store web page for packageName; used when the Android Wear app cannot be
     * launched.
     */
    public static void showAppNotFoundDialog(String message, final String packageName)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setTitle(appContext.getString(R.string.app_not_found_title));
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(appContext.getString(R.string.get_it), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // The https-less web URL is opened with ACTION_VIEW, so any browser or the store
                // app can handle it.
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                appContext.startActivity(marketIntent);
            }
        });
        builder.setNegativeButton(appContext.getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                //do nothing
            }
        });
        if (!finishing)
        {
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Picks a power-of-two decode sample size from the stored dimensions. For 4000 by 3000 with a
     * 200 by 200 target and maxSize 900, the halves are 2000 and 1500. Doubling stops at 8, since
     * 1500 / 8 = 187 is not above 200, and 4000 / 8 = 500 fits under 900, so the result is 8.
     */
    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight, int maxSize)
    {
        int inSampleSize = 1;
        // Images no larger than the target on both sides skip the first loop; zero or unknown
        // sizes from MediaStore give 1.
        if (height > reqHeight || width > reqWidth)
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
            {
                inSampleSize *= 2;
            }
        }
        // Caps the longer decoded side even when the first loop did not apply. A 10000 by 300
        // panorama with target 295 and maxSize 1000 stays at 1 above, then doubles to 16, giving
        // 625 pixels.
        while (Math.max((width / inSampleSize), (height / inSampleSize)) > maxSize)
        {
            inSampleSize *= 2;
        }

        return inSampleSize;
    }

    /**
     * Decodes the file at the given sample size and returns null if decoding fails. Errors are not
     * Exceptions, so an OutOfMemoryError passes the inner catch and reaches the outer one, which
     * tries once more at twice the sample size; a second OutOfMemoryError also yields null.
     */
    private static Bitmap decodeBitmapFile(String path, int sampleSize)
    {
        Bitmap bitmap = null;
        try
        {
            try
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                bitmap = BitmapFactory.decodeFile(path, options);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        catch (OutOfMemoryError err)
        {
            // Doubling the sample size halves each side, so the retry needs about a quarter of the
            // memory.
            err.printStackTrace();
            // try again with larger sample size (slightly smaller image)
            try
            {
                try
                {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize * 2;
                    bitmap = BitmapFactory.decodeFile(path, options);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            catch (OutOfMemoryError error)
            {
                error.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Returns a width by height bitmap of the image, scaled to cover that box, rotated by degrees
     * and cropped around the centre; null in gives null out. fitAndCropBitmap recomputes the
     * scale, so the one set here does not decide the final size.
     */
    public static Bitmap createThumbnail(Bitmap imageMap, int width, int height, int degrees)
    {
        if (imageMap == null)
            return null;
        Bitmap thumbnail;
        Matrix matrix;
        float scale;
        if (imageMap.getWidth() < imageMap.getHeight())
            scale = (float) width / (float) imageMap.getWidth(); // width is smaller than height
        else
            scale = (float) height / (float) imageMap.getHeight(); // height is smaller than width
        matrix = new Matrix();
        matrix.setScale(scale, scale);
        thumbnail = fitAndCropBitmap(matrix, imageMap, width, height, degrees);

        return thumbnail;
    }

    /**
     * Compares aspect ratios to choose the side that fills the box, then scales, rotates and
     * centre-crops. 500 by 375 into 200 by 200 has ratio 1.33, above 1, so the heights match at
     * scale 0.533 and the image becomes about 267 by 200. The crop then starts 33 pixels from the
     * left.
     */
    private static Bitmap fitAndCropBitmap(Matrix matrix, Bitmap bitmap, int width, int height, int degrees)
    {
        Bitmap returnBitmap = null;
        float scale;
        float bitmapWidth = (float) bitmap.getWidth();
        float bitmapHeight = (float) bitmap.getHeight();
        if (bitmapWidth / bitmapHeight > (float) width / (float) height) // match heights and crop width
        {
            scale = (float) height / (float) bitmapHeight;
            // Scales from 0.9 up to 1.0 are skipped and the image is cropped unscaled, avoiding a
            // resample. 220 by 210 gives scale 0.952, so there is no scaling and the crop starts
            // at (10, 5).
            if (scale < 0.9f || scale > 1.0f)
                matrix.setScale(scale, scale);
            else
                matrix = null;
        }
        else // match widths and crop heights
        {
            scale = (float) width / (float) bitmapWidth;
            if (scale < 0.9f || scale > 1.0f)
                matrix.setScale(scale, scale);
            else
                matrix = null;
        }

        if (matrix != null)
        {
            // Rotation follows the scale in the same matrix. With the square box used here, the
            // swapped sides still cover it.
            if (degrees > 0)
                matrix.postRotate(degrees);
            returnBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        else if (degrees > 0)
        {
            matrix = new Matrix();
            matrix.postRotate(degrees);
            returnBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        else
        {
            // With no scaling and no rotation, the input bitmap itself is cropped.
            returnBitmap = bitmap;
        }

        // Centres the crop; a side already equal to the box gets an offset of 0.
        int diffX = Math.max(0, returnBitmap.getWidth() - width);
        int diffY = Math.max(0, returnBitmap.getHeight() - height);
        returnBitmap = Bitmap.createBitmap(returnBitmap, diffX / 2, diffY / 2, width, height);

        return returnBitmap;
    }

    /**
     * The choice sits in a one-element array because the anonymous listener cannot assign a local
     * variable. It becomes imageQuality, the active preset and the stored preference only when OK
     * is pressed.
     */
    private void showImageQualityDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setTitle(getString(R.string.image_quality));
        builder.setCancelable(true);
        final int[] selected = {imageQuality};
        CharSequence[] items = getResources().getStringArray(R.array.image_quality_options);
        builder.setSingleChoiceItems(items, selected[0], new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                selected[0] = item;
            }
        });
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int i)
            {
                imageQuality = selected[0];
                applyImageQuality(imageQuality);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainScreen.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("image_quality", imageQuality);
                editor.apply();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // do nothing
            }
        });
        if (!isFinishing() && !finishing)
        {
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Presets apply from the next image a sync decodes, because performSync reads the static sizes
     * per image. An unknown value keeps the previous sizes, which start at the middle preset.
     */
    private void applyImageQuality(int quality)
    {
        switch (quality)
        {
            case 0:
                targetSize = 170;
                maxDecodeSize = 570;
                break;
            case 1:
                targetSize = 295;
                maxDecodeSize = 1000;
                break;
            case 2:
                targetSize = 500;
                maxDecodeSize = 1800;
                break;
            default:
                // do nothing
                break;
        }
    }

    /**
     * Loads the stored hours, maps them to a list row and, on OK, stores the new choice and
     * replaces the schedule: an alarm before Lollipop, a job with id 1000 from Lollipop on. Free
     * users who pick anything but off get an upgrade offer, and nothing is stored or scheduled.
     */
    private void showAutoSyncDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setTitle(getString(R.string.autosync));
        builder.setCancelable(true);
        int selected;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        autoSyncHours = preferences.getInt("autosync", 0);

        // Stored hours map to list rows 0 to 6; an unexpected stored value shows as off.
        switch (autoSyncHours)
        {
            case 0:  // off
                selected = 0;
                break;
            case 1:  // 1 hour
                selected = 1;
                break;
            case 6:  // 6 hours
                selected = 2;
                break;
            case 12: // 12 hours
                selected = 3;
                break;
            case 24: // 1 day
                selected = 4;
                break;
            case 168: // 7 days
                selected = 5;
                break;
            case 730: // 1 month (using 30.4167 average days per month)
                selected = 6;
                break;
            default:
                selected = 0;
                break;
        }

        // One editor is created up front and captured by the OK handler.
        final SharedPreferences.Editor editor = preferences.edit();
        CharSequence[] items = getResources().getStringArray(R.array.autosync_options);
        builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                // Tapping a row only changes autoSyncHours; nothing is stored or scheduled until
                // OK.
                switch (item)
                {
                    case 0: // off
                        autoSyncHours = 0;
                        break;
                    case 1: // 1 hour
                        autoSyncHours = 1;
                        break;
                    case 2: // 6 hours
                        autoSyncHours = 6;
                        break;
                    case 3: // 12 hours
                        autoSyncHours = 12;
                        break;
                    case 4: // 1 day
                        autoSyncHours = 24;
                        break;
                    case 5: // 7 days
                        autoSyncHours = 168;
                        break;
                    case 6: // 1 month (using 30.4167 average days per month)
                        autoSyncHours = 730;
                        break;
                    default:
                        break;
                }
            }
        });
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int i)
            {
                // The check runs on OK, after a row may already have changed autoSyncHours.
                if (!upgraded && autoSyncHours != 0)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle(getString(R.string.autosync));
                    builder.setMessage(getString(R.string.autosync_free_version_message));
                    builder.setPositiveButton(getString(R.string.upgrade), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            launchPurchase();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // do nothing
                        }
                    });
                    if (!isFinishing() && !finishing)
                    {
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    return;
                }
                // The hours are stored before scheduling, so reopening the dialog shows the new
                // choice.
                editor.putInt("autosync", autoSyncHours);
                editor.apply();
                CharSequence[] items = getResources().getStringArray(R.array.autosync_options);
                int index;
                long autoSyncInterval = 0;
                // Converts hours to milliseconds for the scheduler. Off leaves the interval at 0,
                // which below only cancels; 6 hours is 6 × 3,600,000 = 21,600,000 ms.
                if (autoSyncHours == 0)
                {
                    index = 0;
                }
                else if (autoSyncHours == 1)
                {
                    index = 1;
                    autoSyncInterval = 3600000; // 1 hour
                }
                else if (autoSyncHours == 6)
                {
                    index = 2;
                    autoSyncInterval = 21600000; // 6 hours
                }
                else if (autoSyncHours == 12)
                {
                    index = 3;
                    autoSyncInterval = 43200000; // 12 hours
                }
                else if (autoSyncHours == 24)
                {
                    index = 4;
                    autoSyncInterval = 86400000; // 1 day
                }
                else if (autoSyncHours == 168)
                {
                    index = 5;
                    autoSyncInterval = 604800000; // 7 days
                }
                else if (autoSyncHours == 730)
                {
                    index = 6;
                    autoSyncInterval = 2629743830L; // 1 month
                }
                else
                {
                    index = 0;
                }
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                {
                    Intent intent = new Intent(appContext, AlarmReceiver.class);
                    // The PendingIntent for AlarmReceiver is built the same way every time, so
                    // cancel finds the earlier alarm and a new choice replaces it.
                    PendingIntent alertSender = PendingIntent.getBroadcast(appContext, 0, intent, 0);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    if (alarmManager != null)
                    {
                        alarmManager.cancel(alertSender);
                        if (autoSyncInterval > 0)
                        {
                            Calendar calendar = Calendar.getInstance();
                            // The first alarm fires one interval from now, then repeats at that
                            // interval and wakes the device.
                            long time = calendar.getTimeInMillis() + autoSyncInterval;
                            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, autoSyncInterval, alertSender);
                        }
                    }
                }
                else // Android version 5 or higher
                {
                    JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    if (jobScheduler != null)
                    {
                        // Any earlier job with id 1000 is cancelled first, so choosing off simply
                        // removes it and a new choice replaces it.
                        jobScheduler.cancel(1000);
                        // Setup new job if autoSyncInterval is not set to 0
                        if (autoSyncInterval > 0)
                        {
                            ComponentName componentName = new ComponentName(appContext, AutoSyncJob.class);
                            JobInfo.Builder builder = new JobInfo.Builder(1000, componentName);
                            builder.setPeriodic(autoSyncInterval);
                            // setPersisted keeps the job across device reboots.
                            builder.setPersisted(true);
                            JobInfo autosyncJob = builder.build();
                            jobScheduler.schedule(autosyncJob);
                        }
                    }
                }
                // items[index] names the chosen option in the confirmation toast.
                Toast toast = Toast.makeText(appContext, getString(R.string.autosync_toast) + " " + items[index], Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // do nothing
            }
        });
        if (!isFinishing() && !finishing)
        {
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private static String getBillingPayload()
    {
        return "";
    }

    /**
     * Returns a string computed by XOR-ing each character of stored text with a value derived from
     * strLength. Its result is passed as the product id to the purchase flow and compared with
     * owned purchases.
     */
    private static String decodeConstant(int strLength)
    {
        String base = "";
        int xorVal;
        xorVal = strLength - 2764;
        int i;
        char[] charArray = (base + base + base + base).toCharArray();
        int len = charArray.length;
        for (i = 0; i < len; ++i)
        {
            charArray[i] ^= xorVal;
        }
        base = String.valueOf(charArray);
        return base;
    }

    /**
     * Picks stored text and an XOR value by caseVal, then XORs every character. onCreate passes
     * the result of case 7 to IabHelper as its second argument.
     */
    private String decodeStringByCase(int caseVal, int strLength)
    {
        String base = "";
        int xorVal;
        switch (caseVal)
        {
            case 2:
                xorVal = strLength - 2764;
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                break;
            case 3:
                xorVal = strLength - 2609;
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                break;
            case 4:
                xorVal = strLength - 2716;
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                break;
            case 5:
                xorVal = strLength - 2568;
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                break;
            case 6:
                xorVal = strLength - 2728;
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                break;
            case 7:
                xorVal = strLength - 2740;
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                break;
            case 8:
                xorVal = strLength - 2755;
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                break;
            case 9:
                xorVal = strLength - 2592;
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                base += "";
                break;
            default:
                xorVal = 0;
        }
        int i;
        char[] charArray = base.toCharArray();
        int len = charArray.length;
        for (i = 0; i < len; ++i)
        {
            charArray[i] ^= xorVal;
        }
        base = String.valueOf(charArray);
        return base;
    }

    /**
     * Static fields outlive the activity within a process, so each creation resets the flags that
     * drive permission, loading, the intro and dialogs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_screen);

        // Set first, because every static helper and dialog builder reads it.
        appContext = this;

        finishing = false;
        albumsLoaded = false;
        phoneViewReady = false;
        watchViewReady = false;
        permissionGranted = false;
        phoneFragmentCreated = false;
        watchFragmentCreated = false;
        introShown = false;

        // Removed again in onDestroy, and registered anew after the Play services resolution
        // dialog returns.
        Wearable.getCapabilityClient(this).addListener(this, capabilityName);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String key = "";
        // Counts launches in the default preferences; read before the billing check, because the
        // inventory listener tests it.
        launchCount = prefs.getInt(key, 0); // get the number of launches
        ++launchCount;
        prefs.edit().putInt(key, launchCount).apply();
        // Once any button of the rating dialog, or its cancel, has stored this flag, the dialog
        // never appears again.
        ratingDialogShown = prefs.getBoolean("ratingDialogShowed", false);

        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS); //tabs

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the app.
        pagerAdapter = new SectionsPagerAdapter(getFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Swiping the pager selects the matching tab, and tapping a tab moves the pager through
        // onTabSelected, keeping the two in step.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(final int position)
            {
                actionBar.setSelectedNavigationItem(position);
            }
        });
        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < pagerAdapter.getCount(); i++)
        {
            actionBar.addTab(actionBar.newTab()
                    .setText(pagerAdapter.getPageTitle(i))
                    .setTabListener(this));
        }

        // Setup upgrade
        upgraded = false;
        // Both flags start false on each creation; the setup callback and the inventory query
        // raise them.
        billingReady = false;

        // IabHelper gets the application context, not the activity; it is disposed and cleared in
        // onDestroy.
        billingHelper = new IabHelper(this.getApplicationContext(), decodeStringByCase(7, 2779), getPackageName());

        IabHelper.OnSetupFinishedListener setupFinishedListener = new IabHelper.OnSetupFinishedListener()
        {
            @Override
            public void onSetupFinished(IabResult result)
            {
                // billingReady turns true whatever the outcome, so launchPurchase tries the
                // purchase flow even after a failed setup and handles its exceptions with a toast.
                billingReady = true;
                if (!result.isSuccess())
                {
                    return;
                }
                if (billingHelper == null)
                {
                    return;
                }

                try
                {
                    // false asks for owned purchases only, without product details; the answer
                    // arrives in inventoryListener.
                    billingHelper.queryInventoryAsync(false, inventoryListener); // query the purchased items
                }
                catch (NullPointerException e)
                {
                }
                catch (IllegalStateException e)
                {
                }
            }
        };
        try
        {
            billingHelper.startSetup(setupFinishedListener);
        }
        catch (NullPointerException e)
        {
        }
        catch (IllegalStateException e)
        {
        }

        // Get the saved settings
        syncMethod = prefs.getInt("sync_method", 0); // 0 -> message client, 1 -> channel client
        // Applying the stored preset here makes the first sync use it; the default 1 is the middle
        // preset.
        imageQuality = prefs.getInt("image_quality", 1);
        applyImageQuality(imageQuality);
    }

    /**
     * Chooses the menu by upgraded; the billing listeners call invalidateOptionsMenu, which runs
     * this again so the upgrade item disappears.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (upgraded)
            getMenuInflater().inflate(R.menu.main_screen_upgraded, menu);
        else
            getMenuInflater().inflate(R.menu.main_screen, menu);
        return true;
    }

    /**
     * Removes the capability listener and disposes billing. Setting billingHelper to null makes
     * launchPurchase and the setup callback skip it afterwards.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Wearable.getCapabilityClient(this).removeListener(this);
        if (billingHelper != null)
        {
            try
            {
                billingHelper.dispose(); //dispose of resources
            }
            catch (NullPointerException e)
            {
            }
            catch (IllegalStateException e)
            {
            }
            billingHelper = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle)
    {
        super.onSaveInstanceState(icicle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each menu item opens its dialog or the purchase flow; unknown items go to the default
        // handling.
        switch (item.getItemId())
        {
            case R.id.help_option:
                showHelpDialog();
                return true;
            case R.id.tutorial_option:
                showTutorialDialog();
                return true;
            case R.id.autosync_option:
                showAutoSyncDialog();
                return true;
            case R.id.image_quality_option:
                showImageQualityDialog();
                return true;
            case R.id.upgrade_option:
                launchPurchase();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the tutorial from paired string resources joined by line breaks.
     */
    private void showTutorialDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setTitle(getString(R.string.tutorial));
        String message = getString(R.string.tutorial_message_1a) + "\n" + getString(R.string.tutorial_message_1b) + "\n\n"
                + getString(R.string.tutorial_message_2a) + "\n" + getString(R.string.tutorial_message_2b) + "\n\n";
        // The upgrade section of the text, and the upgrade button below, appear only for the free
        // version.
        if (!upgraded)
        {
            message += getString(R.string.tutorial_message_3a) + "\n" + getString(R.string.tutorial_message_3b) + "\n\n";
        }
        builder.setMessage(message + getString(R.string.tutorial_message_4a) + "\n" + getString(R.string.tutorial_message_4b) + "\n\n"
                + getString(R.string.tutorial_message_4_5a) + "\n" + getString(R.string.tutorial_message_4_5b) + "\n\n"
                + getString(R.string.tutorial_message_5a) + "\n" + getString(R.string.tutorial_message_5b) + "\n\n"
                + getString(R.string.tutorial_message_6));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // do nothing
            }
        });
        if (!upgraded)
        {
            builder.setNegativeButton(getString(R.string.upgrade), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    launchPurchase();
                }
            });
        }
        if (!isFinishing() && !finishing)
        {
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * The send button opens an email composer only if some app handles mailto.
     */
    private void showHelpDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setTitle(getString(R.string.help));
        builder.setMessage(getString(R.string.help_message));
        builder.setPositiveButton(getString(R.string.send_email), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                if (intent.resolveActivity(getPackageManager()) != null)
                {
                    startActivity(intent);
                }
            }
        });
        // The negative button leads to the sync method chooser; the neutral button just closes.
        builder.setNegativeButton(getString(R.string.sync_method), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                showSyncMethodDialog();
            }
        });
        builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // do nothing
            }
        });
        if (!isFinishing() && !finishing)
        {
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Stores the chosen method and updates syncMethod only when the choice differs from the saved
     * one.
     */
    private void showSyncMethodDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setTitle(getString(R.string.sync_method));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int currentMethod = prefs.getInt("sync_method", 0);
        final int[] selected = {currentMethod};
        CharSequence[] items = getResources().getStringArray(R.array.sync_method_options);
        builder.setSingleChoiceItems(items, currentMethod, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                selected[0] = item;
            }
        });
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int i)
            {
                if (selected[0] != currentMethod)
                {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("sync_method", selected[0]);
                    editor.apply();
                    syncMethod = selected[0];
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // do nothing
            }
        });
        if (!isFinishing() && !finishing)
        {
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        // The toast shows at once, alongside the dialog rather than after it.
        Toast toast = Toast.makeText(appContext, appContext.getString(R.string.sync_method_toast_message), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        finishing = false;
    }

    /**
     * finishing is raised only when the activity is really finishing, not on a mere pause, and
     * lowered again on resume.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if (isFinishing())
        {
            finishing = true;
        }
    }

    /**
     * After recreation the static grids still point at the old views, so their adapters are
     * dropped.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        if (phoneGrid != null)
        {
            phoneGrid.setAdapter(null);
        }
        if (watchGrid != null)
        {
            watchGrid.setAdapter(null);
        }

        // syncRunning is cleared first, so the loop stops at its next row. cancel(true) also
        // interrupts the worker, which makes any pending Tasks.await throw InterruptedException.
        syncRunning = false;
        if (syncTask != null && syncTask.getStatus() == AsyncTask.Status.RUNNING)
            syncTask.cancel(true);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
    {
        // When the given tab is selected, switch to the corresponding page in the ViewPager.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
    {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
    {
    }

    // Begin in-app purchase code

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Billing results are handled first. Request code 9000 is the Play services resolution
        // dialog from startSync, after which the capability listener is registered again; anything
        // else goes to the default handling.
        boolean handled = false;
        try
        {
            if (billingHelper != null)
                handled = billingHelper.handleActivityResult(requestCode, resultCode, data);
        }
        catch (NullPointerException e)
        {
        }
        catch (IllegalStateException e)
        {
        }
        if (handled)
        {
            return;
        }
        // Removing before adding keeps one registration of this listener.
        if (requestCode == 9000)
        {
            Wearable.getCapabilityClient(this).removeListener(this);
            Wearable.getCapabilityClient(this).addListener(this, capabilityName);
            return;
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called when the set of nodes with the capability changes. The node is picked on a new thread
     * and published through the volatile wearNode; a change with no nodes sets it to null, so the
     * next sync looks a node up itself.
     */
    @Override
    public void onCapabilityChanged(@NonNull final CapabilityInfo capabilityInfo)
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                wearNode = findNearbyNodeIn(capabilityInfo);
            }
        });
        thread.start();
    }

    /**
     * Before Android M, storage permission is granted at install, so the result is true. From M
     * on, a missing grant starts the system request and returns false; the answer reaches
     * onRequestPermissionsResult under permissionRequestCode.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static boolean hasStoragePermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int hasPermission = appContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (hasPermission != PackageManager.PERMISSION_GRANTED)
            {
                ((Activity) appContext).shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                ((Activity) appContext).requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
                return false;
            }
        }
        return true;
    }

    // Opens this app's Play Store page on the connected watch, retrying up to three times on failure
    private static void openPlayStoreOnWatch(final int attempt)
    {
        // Builds a market link for this package; RemoteIntent opens it on the connected watch
        // rather than on the phone.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.parse("market://details?id=" + appContext.getPackageName()));
        // The Handler is bound to the calling thread's looper, here the main thread, so results
        // and retries arrive there.
        ResultReceiver resultReceiver = new ResultReceiver(new Handler())
        {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData)
            {
                if (resultCode == RemoteIntent.RESULT_OK)
                {
                    return;
                }
                // Attempts run from 0 to 3, so there are at most four tries in all.
                if (attempt < 3)
                {
                    openPlayStoreOnWatch(attempt + 1);
                }
            }
        };
        RemoteIntent.startRemoteActivity(appContext, intent, resultReceiver);
    }

    /**
     * Full opacity, clickable and enabled; disableButton reverses all three.
     */
    private static void enableButton(Button button)
    {
        button.setAlpha(1f);
        button.setClickable(true);
        button.setEnabled(true);
    }

    /**
     * Dims the button to a quarter opacity, makes it unclickable and forces its text to white.
     */
    private static void disableButton(Button button)
    {
        button.setAlpha(0.25f);
        button.setClickable(false);
        button.setEnabled(false);
        button.setTextColor(Color.WHITE);
    }

    /**
     * On a grant the phone page is selected and the pager adapter is set again, so both fragments
     * rebuild their views and now pass the permission check. A refusal shows a dialog whose every
     * exit closes the activity, either after opening the app's settings page or at once.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == permissionRequestCode)
        {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                permissionGranted = true;

                // recreate pager adapter
                if (viewPager.getCurrentItem() != phoneSectionIndex)
                    viewPager.setCurrentItem(phoneSectionIndex);
                // Setting the same adapter again makes the pager rebuild its pages.
                viewPager.setAdapter(pagerAdapter);
            }
            else // permission not granted
            {
                // Settings, exit and cancel all call finish, so the activity never stays open
                // without the permission.
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setMessage(appContext.getString(R.string.app_name) + " " + appContext.getString(R.string.permission_request_message));
                builder.setPositiveButton(appContext.getString(R.string.settings), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        MainScreen.this.finish();
                    }
                });
                builder.setNegativeButton(appContext.getString(R.string.exit_app), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        MainScreen.this.finish();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        MainScreen.this.finish();
                    }
                });
                if (!isFinishing() && !finishing)
                {
                    AlertDialog permissionDialog = builder.create();
                    permissionDialog.show();
                }
            }
        }
        else
        {
            if (permissions != null && grantResults != null)
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Returns the first nearby node or, if none is nearby, the last node in the set; null for an
     * empty set or a null info.
     */
    private static Node findNearbyNodeIn(CapabilityInfo info)
    {
        try
        {
            Node bestNode = null;
            for (Node node : info.getNodes())
            {
                // Each node overwrites bestNode, so without a nearby one the last node iterated is
                // kept.
                bestNode = node; // Just in case there isn't a nearby node
                if (node.isNearby())
                {
                    bestNode = node;
                    break;
                }
            }
            return bestNode;
        }
        catch (NullPointerException ex)
        {
            return null;
        }
    }

    /**
     * Blocks until the capability lookup completes, so it must run off the main thread; any
     * failure returns null.
     */
    private static Node findCapableNode()
    {
        try
        {
            CapabilityClient capabilityClient = Wearable.getCapabilityClient(appContext);
            // FILTER_REACHABLE limits the lookup to nodes that can be reached now.
            Task<CapabilityInfo> capabilityInfoTask = capabilityClient.getCapability(capabilityName, CapabilityClient.FILTER_REACHABLE);
            Tasks.await(capabilityInfoTask);
            if (capabilityInfoTask.isSuccessful())
            {
                return findNearbyNodeIn(capabilityInfoTask.getResult());
            }
            return null;
        }
        catch (NullPointerException ex)
        {
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        catch (ExecutionException e)
        {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Starts the upgrade purchase with request code 10002; the outcome returns through
     * onActivityResult to purchaseListener. Without finished setup only a toast appears.
     */
    private static void launchPurchase()
    {
        if (billingReady)
        {
            try
            {
                if (billingHelper != null)
                {
                    billingHelper.flagEndAsync();
                    // The cast needs appContext to be the activity that will receive the purchase
                    // result.
                    billingHelper.launchPurchaseFlow((Activity) appContext, decodeConstant(2845), 10002, purchaseListener, getBillingPayload());
                }
            }
            catch (IllegalStateException e)
            {
                Toast toast = Toast.makeText(appContext, appContext.getString(R.string.error_launching_iab), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            catch (NullPointerException e)
            {
                Toast toast = Toast.makeText(appContext, appContext.getString(R.string.error_launching_iab), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
        else
        {
            Toast toast = Toast.makeText(appContext, appContext.getString(R.string.iap_not_setup), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Runs after a successful setup. upgraded is cleared, then set only if an owned purchase of
     * the upgrade product is in state 0; the menu is refreshed and the rating dialog may follow.
     */
    private IabHelper.OnInventoryQueryListener inventoryListener = new IabHelper.OnInventoryQueryListener()
    {
        @Override
        public void onInventoryQueryFinished(IabResult result, Inventory inventory)
        {
            upgraded = false;
            if (result.isFailure())
            {
                return;
            }
            Purchase upgradedPurchase = inventory.getPurchase(decodeConstant(2845));
            // A null purchase means the product is not owned, and any state other than 0 is not
            // treated as upgraded.
            if (upgradedPurchase != null && upgradedPurchase.getPurchaseState() == 0)
            {
                upgraded = true; // already upgraded
                ((Activity) appContext).invalidateOptionsMenu(); // remove the upgrade option
                // upgraded is already true here, so only the launch count, three or more, and the
                // stored rating flag decide.
                if (upgraded && !ratingDialogShown && launchCount >= 3)
                    showRatingDialog();
            }
        }
    };

    /**
     * Static, so launchPurchase can pass it. A failure or a cancel changes nothing; a purchase of
     * the upgrade product sets upgraded, thanks the user and swaps the menu.
     */
    private static IabHelper.OnPurchaseFinishedListener purchaseListener = new IabHelper.OnPurchaseFinishedListener()
    {
        @Override
        public void onPurchaseFinished(IabResult result, Purchase purchase)
        {
            if (result.isFailure())
            {
                //do nothing - cancelled or error occured
                return;
            }
            else if (purchase.getSku().equals(decodeConstant(2845)))
            {
                upgraded = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setMessage(appContext.getString(R.string.thank_you_message_1) + "\n\n" + appContext.getString(R.string.thank_you_message_2));
                builder.setPositiveButton(appContext.getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // do nothing
                    }
                });
                AlertDialog dialog = builder.create();
                // The dialog is built even while finishing but shown only otherwise; the menu
                // refresh runs either way.
                if (!finishing)
                {
                    dialog.show();
                }
                ((Activity) appContext).invalidateOptionsMenu();
            }
        }
    };

    /**
     * Every answer stores ratingDialogShowed with a timestamp, so the dialog appears once. "Love
     * it" leads to the rate prompt and "not really" to the feedback prompt.
     */
    private void showRatingDialog()
    {
        boolean useNewOrder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setMessage(getString(R.string.enjoying_app) + " " + getString(R.string.app_name) + "?");
        builder.setPositiveButton(getString(R.string.rating_love_it), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                editor.putBoolean("ratingDialogShowed", true);
                editor.putLong("ratingDialogShowedTimeMillis", System.currentTimeMillis());
                editor.putBoolean("ratingLoveIt", true);
                editor.apply();
                showRatePrompt();
            }
        });
        // From Lollipop on, "leave me alone" is the neutral button and "not really" the negative
        // one; older versions swap those two slots.
        if (useNewOrder)
        {
            builder.setNeutralButton(getString(R.string.leave_me_alone), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    editor.putBoolean("ratingDialogShowed", true);
                    editor.putLong("ratingDialogShowedTimeMillis", System.currentTimeMillis());
                    editor.apply();
                }
            });
            builder.setNegativeButton(getString(R.string.not_really), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    editor.putBoolean("ratingDialogShowed", true);
                    editor.putLong("ratingDialogShowedTimeMillis", System.currentTimeMillis());
                    editor.putBoolean("ratingNotReally", true);
                    editor.apply();
                    showFeedbackPrompt();
                }
            });
        }
        else
        {
            builder.setNeutralButton(getString(R.string.not_really), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    editor.putBoolean("ratingDialogShowed", true);
                    editor.putLong("ratingDialogShowedTimeMillis", System.currentTimeMillis());
                    editor.putBoolean("ratingNotReally", true);
                    editor.apply();
                    showFeedbackPrompt();
                }
            });
            builder.setNegativeButton(getString(R.string.leave_me_alone), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    editor.putBoolean("ratingDialogShowed", true);
                    editor.putLong("ratingDialogShowedTimeMillis", System.currentTimeMillis());
                    editor.apply();
                }
            });
        }
        // Dismissing without a button also counts as shown, and is marked as cancelled.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                editor.putBoolean("ratingDialogShowed", true);
                editor.putLong("ratingDialogShowedTimeMillis", System.currentTimeMillis());
                editor.putBoolean("ratingCancelled", true);
                editor.apply();
            }
        });
        AlertDialog dialog = builder.create();
        if (!this.isFinishing() && !finishing)
        {
            dialog.show();
            try
            {
                // Button text is 13 sp on screens at least 1440 pixels wide and 11 sp otherwise,
                // with the two other buttons 3 sp smaller, e.g. 8 sp on a narrow screen. getButton
                // only returns buttons after show.
                int sp = 13;
                if (getResources().getDisplayMetrics().widthPixels >= 1440)
                {
                    sp = 13;
                }
                else
                {
                    sp = 11;
                }
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(sp);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(sp - 3);
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(sp - 3);
            }
            catch (NullPointerException e)
            {
                //do nothing
            }
        }
    }

    /**
     * Stores ratingSure and opens the store listing when the user agrees; "no thanks" only closes.
     */
    private void showRatePrompt()
    {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setMessage(getString(R.string.would_you_mind_rating));
        builder.setPositiveButton(getString(R.string.rating_sure), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                editor.putBoolean("ratingSure", true);
                editor.apply();
                openPlayStore();
            }
        });
        builder.setNegativeButton(getString(R.string.rating_no_thanks), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // do nothing
            }
        });
        AlertDialog dialog = builder.create();
        if (!this.isFinishing() && !finishing)
        {
            dialog.show();
            try
            {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(13);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(13);
            }
            catch (NullPointerException e)
            {
                // do nothing
            }
        }
    }

    /**
     * Offers an email to users who are not happy; the send button does nothing when no app handles
     * mailto.
     */
    private void showFeedbackPrompt()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setMessage(getString(R.string.not_happy_with_the_app));
        builder.setPositiveButton(getString(R.string.send_email_rating_dialog), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                if (intent.resolveActivity(appContext.getPackageManager()) != null)
                    startActivity(intent);
            }
        });
        builder.setNegativeButton(getString(R.string.rating_no_thanks), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // do nothing
            }
        });
        AlertDialog dialog = builder.create();
        if (!this.isFinishing() && !finishing)
        {
            dialog.show();
            try
            {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(13);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(13);
            }
            catch (NullPointerException e)
            {
                // do nothing
            }
        }
    }

    /**
     * Tries the Play Store app first by pinning the intent to its package. If no such activity
     * exists it falls back to the web listing, and if that fails too it shows a toast.
     */
    private void openPlayStore()
    {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        try
        {
            // setPackage restricts the intent to the store app, so ActivityNotFoundException
            // signals that the app is missing.
            marketIntent.setPackage("com.android.vending");
            startActivity(marketIntent);
            return;
        }
        catch (ActivityNotFoundException e)
        {
            // fall back to the web page
        }

        // The fallback intent is new and carries none of the flags set above.
        try
        {
            marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
            startActivity(marketIntent);
        }
        catch (ActivityNotFoundException e)
        {
            Toast toast = Toast.makeText(appContext, getString(R.string.play_store_app_not_found), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    // End in-app purchase code
}
