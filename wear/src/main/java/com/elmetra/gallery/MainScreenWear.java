package com.elmetra.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.wearable.view.ConfirmationOverlay;
import android.support.wearable.view.WatchViewStub;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.wearable.intent.RemoteIntent;
import com.google.android.wearable.playstore.PlayStoreAvailability;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * This is the main screen for the WEAR app, displaying the list of photo albums.
 */
public class MainScreenWear extends Activity implements CapabilityClient.OnCapabilityChangedListener {
    /**
     * The directory for all albums
     */
    private static File albumsDir;

    /**
     * The local list of album names, sorted by photo count (largest first).
     * This list does not hold the photo counts shown in the UI, hence, we use an adapter below.
     */
    private ArrayList<String> albumNames;

    /**
     * A collection of photo albums.
     */
    private ListView albumsList;

    /**
     * This represents an array of album names. We use this to update the list of albums in the UI.
     */
    private ArrayAdapter<String> adapter;

    /**
     * A flag that is true when the albums directory is empty.
     */
    private boolean noAlbums = true;

    /**
     * This TextView is shown when there are no albums.
     */
    private TextView noAlbumsText = null;

    /**
     * The AlertDialog which appears when we detect that the phone app is not installed.
     */
    private AlertDialog phoneNotFoundDialog = null;

    /**
     * A flag for whether or not we can use the capability API. It is only used if the device runs on a version
     * of the Android OS which is >= Nougat.
     */
    private boolean capabilityApiAvailable = false;

    /**
     * The name of the capability advertised by the phone app.
     */
    private static final String phoneCapability = "com.elmetra.gallery.capability.phone";

    /**
     * The result receiver for opening the Play Store on the phone
     */
    private final ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            ConfirmationOverlay resultSheet;
            switch (resultCode) {
                case RemoteIntent.RESULT_OK:
                    resultSheet = new ConfirmationOverlay();
                    break;
                case RemoteIntent.RESULT_FAILED:
                    resultSheet = new ConfirmationOverlay().setType(ConfirmationOverlay.FAILURE_ANIMATION);
                    break;
                default:
                    resultSheet = new ConfirmationOverlay().setType(ConfirmationOverlay.FAILURE_ANIMATION);
            }
            resultSheet.showOn(MainScreenWear.this);
        }
    };

    /**
     * Picks a phone node from a set of nodes, preferring a nearby one.
     * @param capabilityNodes A set of nodes from which we want to find a phone node
     * @return A nearby node if one exists, otherwise the last node of the set, or null if the set is empty.
     */
    private Node findNearbyNode(Set<Node> capabilityNodes) {
        // Returns the first nearby node met. If none is nearby it returns the last node iterated,
        // and null for an empty set.
        Node phoneNode = null;
        for (Node node : capabilityNodes) {
            phoneNode = node;
            if (node.isNearby()) {
                break;
            }
        }
        return phoneNode;
    }

    /**
     * Requests the reachable capability nodes and waits for the result.
     * We search through those nodes to find a phone node, preferring a nearby one.
     * @param context The app's context
     * @return A node with the phone capability, if such a node exists, null otherwise.
     */
    private static Node findPhoneNode(Context context) {
        try {
            // Only nodes reachable right now are considered, not every node that ever advertised
            // the capability.
            Task<CapabilityInfo> phoneTask = Wearable.getCapabilityClient(context).getCapability(phoneCapability, CapabilityClient.FILTER_REACHABLE);
            // Tasks.await blocks, so this method runs on the background thread started in onCreate
            // and not on the UI thread.
            Tasks.await(phoneTask);
            if (phoneTask.isSuccessful()) {
                CapabilityInfo result = phoneTask.getResult();
                Set<Node> connectedNodes = result.getNodes();
                Node phoneNode = null;
                // Same selection rule as findNearbyNode: the first nearby node, else the last node
                // seen.
                for (Node node : connectedNodes) {
                    phoneNode = node;
                    if (node.isNearby()) {
                        break;
                    }
                }
                return phoneNode;
            }
            return null;
        } catch (NullPointerException e) {
            return null;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Loads a list of strings which we can use to populate the list view
     * @return A list of album names and their respective photo counts, as strings.
     */
    private ArrayList<String> loadAlbums() {
        // Rebuilt on every call (each onResume) so albums added or removed while the screen was
        // away are picked up.
        albumsDir = getDir("albums", MODE_PRIVATE);
        if (!albumsDir.exists()) {
            albumsDir.mkdir();
        }
        if (albumsDir.list().length == 0) {
            noAlbums = true;
        } else {
            noAlbums = false;
        }
        // The stub inflates its layout later than onCreate, so noAlbumsText can still be null
        // here. In that case onLayoutInflated applies the same visibility from noAlbums.
        if (noAlbums && noAlbumsText != null) {
            noAlbumsText.setVisibility(View.VISIBLE);
        } else if (noAlbumsText != null) {
            noAlbumsText.setVisibility(View.GONE);
        }
        // albumNames and the returned labels are built in the same order, so a list position
        // indexes both. The click and delete handlers depend on that.
        albumNames = new ArrayList<>(Arrays.asList(albumsDir.list()));
        final HashMap<String, Integer> albumNameCountPairs = new HashMap<>();
        for (String name : albumNames) {
            // A photo count is the number of entries directly inside the album directory.
            albumNameCountPairs.put(name, new File(albumsDir, name).list().length);
        }
        // Sorts by descending count. Collections.sort is stable, so albums with equal counts keep
        // their listing order.
        Collections.sort(albumNames, new Comparator<String>() {
            public int compareCounts(String lhs, String rhs) {
                // This sorts as greatest => least
                Integer lhsInt = albumNameCountPairs.get(lhs);
                Integer rhsInt = albumNameCountPairs.get(rhs);
                return rhsInt.compareTo(lhsInt);
            }

            @Override
            public int compare(String lhs, String rhs) {
                return this.compareCounts(lhs, rhs);
            }
        });
        // Builds the labels from the sorted names. For example, "a" with 3 photos and "b" with 7
        // give "b (7) " then "a (3) ", each with a trailing space.
        int arrayListCount = albumNames.size();
        ArrayList<String> stringsForList = new ArrayList<>();
        for (int i = 0; i < arrayListCount; i++) {
            String name = albumNames.get(i);
            stringsForList.add(i, name + " (" + albumNameCountPairs.get(name) + ") ");
        }
        return stringsForList;
    }

    @Override
    public void onCapabilityChanged(@NonNull CapabilityInfo capabilityInfo) {
        // Only acts when the listener was registered in onCreate, which pairs with the removal in
        // onDestroy.
        if (capabilityApiAvailable) {
            Set<Node> nodes = capabilityInfo.getNodes();
            Node phoneNode = findNearbyNode(nodes);
            if (phoneNode != null) {
                // Once a phone with the app becomes reachable, the not-found prompt is closed if
                // it is still open on a live Activity.
                if (phoneNotFoundDialog != null && !isFinishing() && !isDestroyed() && phoneNotFoundDialog.isShowing()) {
                    phoneNotFoundDialog.dismiss();
                }
            }
        }
    }

    private void showPhoneNotFoundDialog() {
        // The dialog is built once and reused, so repeated calls never stack a second copy.
        if (phoneNotFoundDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String appName = getString(R.string.app_name);
            String msgText = getString(R.string.phone_app_not_found, appName);
            builder.setMessage(msgText);
            builder.setPositiveButton(getString(R.string.download), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openPlayStore();
                }
            });
            builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ;
                }
            });
            phoneNotFoundDialog = builder.create();
        }
        // Showing a dialog on a finishing or destroyed Activity fails, and a dialog that is
        // already showing is left alone.
        if (!isFinishing() && !isDestroyed() && !phoneNotFoundDialog.isShowing()) {
            phoneNotFoundDialog.show();
        }
    }

    private void openPlayStore(){
        int playStoreAvailability = PlayStoreAvailability.getPlayStoreAvailabilityOnPhone(getApplicationContext());
        switch (playStoreAvailability) {
            // Play Store is available on the phone
            case PlayStoreAvailability.PLAY_STORE_ON_PHONE_AVAILABLE:
                // Create our final Store Intent
                Intent openAppInStoreIntent = new Intent(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.parse("market://details?id=" + getPackageName()));

                // Send the Intent to the Wearable Store Framework
                RemoteIntent.startRemoteActivity(getApplicationContext(), openAppInStoreIntent, resultReceiver);
                break;

            // Play Store is unavailable on the phone, or its state is unknown.
            case PlayStoreAvailability.PLAY_STORE_ON_PHONE_ERROR_UNKNOWN:
            case PlayStoreAvailability.PLAY_STORE_ON_PHONE_UNAVAILABLE:
                Toast toast = Toast.makeText(this, getString(R.string.play_store_not_found), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_screen);

        // The adapter exists before the layout is inflated. onResume fills it, and the ListView
        // attaches to it once inflation completes.
        adapter = new ArrayAdapter<>(this, R.layout.list_item_album);

        // Capability lookups and listener registration only happen on Nougat and later. Every
        // other capability path checks this flag.
        capabilityApiAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        if (capabilityApiAvailable) {
            Wearable.getCapabilityClient(this).addListener(this, phoneCapability);
        }

        // WatchViewStub inflates the round or square layout asynchronously, so view lookups wait
        // for onLayoutInflated.
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.mainWatchViewStub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(final WatchViewStub stub) {
                noAlbumsText = (TextView) stub.findViewById(R.id.textViewNoAlbums);
                albumsList = (ListView) stub.findViewById(R.id.albumsList);
                albumsList.setAdapter(adapter);
                albumsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v,
                                            int position, long id) {
                        // Guards against a position outside albumNames. Labels and names share
                        // their positions, as set up in loadAlbums.
                        if (position < albumNames.size()) {
                            // Use the plain album name, without the photo count
                            String selectedAlbum = albumNames.get(position);
                            Intent intent = new Intent(MainScreenWear.this, ImageScreenWear.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("albumName", selectedAlbum);
                            startActivity(intent);
                        }
                    }
                });
                albumsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, final View v, final int position, long id) {
                        PopupMenu popupMenu = new PopupMenu(MainScreenWear.this, v);
                        popupMenu.getMenuInflater().inflate(R.menu.albums_popup_menu, popupMenu.getMenu());
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                int id = item.getItemId();
                                if (id == R.id.delete_album_option) {
                                    // The clicked view's text is the full label, count included.
                                    // It is used both as the dialog title and as the key for
                                    // adapter.remove.
                                    final String titleText = ((TextView) v).getText().toString();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainScreenWear.this);
                                    builder.setTitle(titleText);
                                    builder.setMessage(getString(R.string.delete_album_message));
                                    builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (position < albumNames.size()) {
                                                // Get the album directory based on the name at the position we selected
                                                File albumDir = new File(albumsDir, albumNames.get(position));
                                                // List all files in the album
                                                File[] allAlbumFiles = albumDir.listFiles();
                                                if (allAlbumFiles != null) {
                                                    // Delete each file in the album first
                                                    int fileCount = allAlbumFiles.length;
                                                    // Files are deleted before the directory, because
                                                    // File.delete does not remove a directory that still
                                                    // has entries.
                                                    for (int i = 0; i < fileCount; i++) {
                                                        File thisFile = allAlbumFiles[i];
                                                        thisFile.delete();
                                                    }
                                                }
                                                // Delete the album, now that all files have been deleted.
                                                albumDir.delete();
                                                // Get rid of the album from the name list.
                                                albumNames.remove(position);
                                                // Get rid of the album name from our array adapter
                                                adapter.remove(titleText);
                                                // If the adapter is empty, we should show the "No albums" text view.
                                                if (adapter.isEmpty()) {
                                                    // Looked up through the stub here instead of using
                                                    // noAlbumsText, which points at the same view once
                                                    // inflated.
                                                    TextView noAlbumsTextView = (TextView) stub.findViewById(R.id.textViewNoAlbums);
                                                    noAlbumsTextView.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        }
                                    });
                                    builder.setNegativeButton(getString(android.R.string.cancel).toUpperCase(Locale.getDefault()), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ;
                                        }
                                    });
                                    AlertDialog alertDialog = builder.create();
                                    if (!isFinishing() && !isDestroyed()) {
                                        alertDialog.show();
                                    }
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        });
                        // The popup and the dialog are only shown while the Activity is alive. The
                        // long click counts as handled either way.
                        if (!isFinishing() && !isDestroyed()) {
                            popupMenu.show();
                        }
                        return true;
                    }
                });
                // Applies the state computed by a loadAlbums call that may have run before
                // inflation, when noAlbumsText was still null.
                if (noAlbums) {
                    noAlbumsText.setVisibility(View.VISIBLE);
                } else {
                    noAlbumsText.setVisibility(View.GONE);
                }
            }
        });

        // Starts the listener service whenever this screen is created.
        Intent listenerServiceIntent = new Intent(this, ListenerServiceWear.class);
        startService(listenerServiceIntent);

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // A problem the user can resolve gets the Play services error dialog. Any other problem
        // gets a plain "not supported" message.
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)){
                if (!isFinishing() && !isDestroyed()) {
                    googleAPI.getErrorDialog(this, result, 9000).show();
                }
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.watch_not_supported));
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ;
                    }
                });
                if (!isFinishing() && !isDestroyed()) {
                    builder.create().show();
                }
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is cleared before the lookup, so the phone check runs at most once per install,
        // even if it fails or the app closes early.
        if (prefs.getBoolean("firstTimeRunning", true)) {
            prefs.edit().putBoolean("firstTimeRunning", false).apply();
            if (capabilityApiAvailable) {
                // A worker thread is needed because findPhoneNode blocks on Tasks.await.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Node phoneNode = findPhoneNode(MainScreenWear.this);
                        if (phoneNode == null) {
                            // Dialogs must be shown from the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        showPhoneNotFoundDialog();
                                    } catch (RuntimeException e) {
                                        // Ignored, the Activity may have been closed before the dialog could be shown
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clear, refill and notify so the list reflects the album directories as they are now.
        adapter.clear();
        adapter.addAll(loadAlbums());
        adapter.notifyDataSetChanged();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // When enabled and a photo index was saved, the app skips the album list and reopens that
        // photo. An index of -1 means nothing was saved.
        if (prefs.getBoolean("open_last_photo", false)) {
            int lastPhotoIndex = prefs.getInt("last_photo_index", -1);
            if (lastPhotoIndex > -1) {
                Intent intent = new Intent(MainScreenWear.this, ImageScreenWear.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // If no album name was stored, the literal string "null" is passed as the album
                // name.
                intent.putExtra("albumName", prefs.getString("last_photo_album", "null"));
                intent.putExtra("imageIndex", lastPhotoIndex);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the conditional registration in onCreate.
        if (capabilityApiAvailable) {
            Wearable.getCapabilityClient(this).removeListener(this);
        }
    }
}
