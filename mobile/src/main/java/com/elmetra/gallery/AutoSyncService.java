package com.elmetra.gallery;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.media.ExifInterface;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

/**
 * Started service that pushes JPEG thumbnails of images in watched folders to a reachable wearable
 * node with CAPABILITY_NAME. Each sent image leaves an empty marker file under
 * transferred_images/<folder>/<display name>, so later runs send only images without a marker. The
 * service stops itself after one pass.
 */
public class AutoSyncService extends Service {
    private static final String PATH_TEST = "/com.elmetra.gallery.test";
    private static final String PATH_CREATE_FOLDER = "/com.elmetra.gallery.createFolder";
    private static final String PATH_DELETE_FOLDER = "/com.elmetra.gallery.deleteFolder";
    private static final String PATH_TRANSFER_BITMAP_MSG = "/com.elmetra.gallery.transferBitmapMsg";
    private static final String PATH_TRANSFER_BITMAP = "/com.elmetra.gallery.transferBitmap";

    private static final String CAPABILITY_NAME = "com.elmetra.gallery.capability";

    /**
     * Target edge for the thumbnail. computeInSampleSize keeps both decoded sides at or above it
     * where the source allows.
     */
    private static final int MAX_THUMBNAIL_SIZE = 295;
    /**
     * Upper bound on the longest decoded side. It applies even when the thumbnail target is
     * already met.
     */
    private static final int MAX_DECODE_DIMENSION = 1000;
    private static final int JPEG_QUALITY = 70;

    /**
     * Values of the "sync_method" preference. 0 sends each thumbnail as one message; any other
     * value uses a channel stream.
     */
    private static final int SYNC_METHOD_MESSAGE = 0;
    private static final int SYNC_METHOD_CHANNEL = 1;
    private static int syncMethod;

    /**
     * Returns a power-of-two sample factor. The first loop doubles only while both halved sides
     * stay above the target, so neither decoded side drops below it. The second loop then caps the
     * longest side. Example: 4000x3000 with a 295 target gives 8 (500x375). For 8000x300 the first
     * loop does nothing because 150 is below 295, then the cap raises the factor to 8, giving
     * 1000x37. Zero sizes give 1.
     */
    private static int computeInSampleSize(int origWidth, int origHeight, int maxWidth, int maxHeight) {
        int inSampleSize = 1;
        if (origHeight > maxHeight || origWidth > maxWidth) {
            int halfHeight = origHeight / 2;
            int halfWidth = origWidth / 2;
            while (halfHeight / inSampleSize > maxHeight && halfWidth / inSampleSize > maxWidth) {
                inSampleSize *= 2;
            }
        }
        while (Math.max(origWidth / inSampleSize, origHeight / inSampleSize) > MAX_DECODE_DIMENSION) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Decodes at the given factor. On OutOfMemoryError it retries once at twice the factor.
     * Returns null when the file cannot be decoded or both attempts fail.
     */
    private static Bitmap decodeSampledBitmap(String filePath, int sampleSize) {
        Bitmap bmpResult = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            bmpResult = BitmapFactory.decodeFile(filePath, options);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize * 2;
                bmpResult = BitmapFactory.decodeFile(filePath, options);
            } catch (Exception e2) {
                e2.printStackTrace();
            } catch (OutOfMemoryError e2) {
                e2.printStackTrace();
            }
        }
        return bmpResult;
    }

    @TargetApi(23)
    private boolean hasStoragePermission() {
        // READ_EXTERNAL_STORAGE is a runtime permission only from API 23. Earlier versions grant
        // it at install, so true is returned.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return PackageManager.PERMISSION_GRANTED == checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Blocks on Tasks.await, so it must run off the main thread. Returns the first reachable node
     * that reports isNearby. If none does, the last node iterated is returned. The result is null
     * when no node is reachable or the lookup fails with ExecutionException.
     */
    private Node findNearbyNode() {
        Node node = null;
        try {
            CapabilityClient capabilityClient = Wearable.getCapabilityClient(this);
            Task<CapabilityInfo> task = capabilityClient.getCapability(CAPABILITY_NAME, CapabilityClient.FILTER_REACHABLE);
            Tasks.await(task);
            if (task.isSuccessful()) {
                CapabilityInfo capabilityInfo = task.getResult();
                Iterator iterator = capabilityInfo.getNodes().iterator();
                while (iterator.hasNext()) {
                    node = (Node) iterator.next();
                    if (node.isNearby()) {
                        break;
                    }
                }
            }
        } catch (NullPointerException e) {
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        } catch (ExecutionException e3) {
            e3.printStackTrace();
            return null;
        }
        return node;
    }

    /**
     * One sync pass. Order matters: probe the node, sync the folder list, then send images newest
     * first. It ends with stopSelf, also on the early returns for a null cursor.
     */
    public void syncFolders() {
        String timestamp;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Read on every pass, so a changed preference applies on the next start.
        syncMethod = sharedPreferences.getInt("sync_method", 0);

        if (hasStoragePermission()) {
            ArrayList<String> arrayList = new ArrayList<>();
            // The watched folder names are the file names inside this private directory. Nothing
            // is sent when it is empty.
            File dir = getDir("folders_watch", MODE_PRIVATE);
            if (dir.isDirectory()) {
                String[] listFiles = dir.list();
                for (String str : listFiles) {
                    arrayList.add(str);
                }
                if (arrayList.size() > 0) {
                    Node findNearbyNode = findNearbyNode();
                    if (findNearbyNode != null) {
                        String id = findNearbyNode.getId();
                        boolean exception = false;
                        // A PATH_TEST message with no payload checks that the node answers before
                        // any folder or image traffic. If it fails, the pass ends without sending
                        // anything.
                        Task<Integer> sendMessage = Wearable.getMessageClient(this).sendMessage(id, PATH_TEST, null);
                        try {
                            Tasks.await(sendMessage);
                        } catch (ExecutionException e) {
                            exception = true;
                        } catch (InterruptedException e2) {
                            exception = true;
                        }
                        if (!exception && sendMessage.isSuccessful()) {
                            ArrayList<String> arrayList2 = new ArrayList<>();
                            // Collects distinct bucket names in order of the newest image in each,
                            // so folder messages follow that newest-first order.
                            Cursor query = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"bucket_display_name"}, null, null, "datetaken DESC");
                            if (query == null) {
                                stopSelf();
                                return;
                            }
                            int columnIndexOrThrow = query.getColumnIndexOrThrow("bucket_display_name");
                            while (query.moveToNext()) {
                                String string = query.getString(columnIndexOrThrow);
                                if (!arrayList2.contains(string)) {
                                    arrayList2.add(string);
                                }
                            }
                            query.close();
                            Cursor query2 = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_data", "bucket_display_name", "datetaken", "_display_name", "width", "height"}, null, null, "datetaken DESC");
                            if (query2 == null) {
                                stopSelf();
                                return;
                            }
                            int columnIndexOrThrow2 = query2.getColumnIndexOrThrow("_data");
                            int columnIndexOrThrow3 = query2.getColumnIndexOrThrow("bucket_display_name");
                            int columnIndexOrThrow4 = query2.getColumnIndexOrThrow("datetaken");
                            int columnIndexOrThrow5 = query2.getColumnIndexOrThrow("_display_name");
                            int columnIndexOrThrow6 = query2.getColumnIndexOrThrow("width");
                            int columnIndexOrThrow7 = query2.getColumnIndexOrThrow("height");
                            File dir2 = getDir("transferred_images", MODE_PRIVATE);
                            // Every non-null bucket on the device gets a message. Watched ones are
                            // created on the watch and get a local marker directory. Unwatched
                            // ones are deleted on the watch and their markers removed, so watching
                            // a folder again resends its images.
                            for (String str2 : arrayList2) {
                                if (str2 != null) {
                                    if (arrayList.contains(str2)) {
                                        Task<Integer> sendMessage2 = Wearable.getMessageClient(this).sendMessage(id, PATH_CREATE_FOLDER, str2.getBytes());
                                        try {
                                            Tasks.await(sendMessage2);
                                        } catch (ExecutionException e3) {
                                            e3.printStackTrace();
                                        } catch (InterruptedException e4) {
                                            e4.printStackTrace();
                                        }
                                        // An existing directory is kept, so its markers survive
                                        // between runs.
                                        new File(dir2, str2).mkdir();
                                    } else {
                                        Task<Integer> sendMessage3 = Wearable.getMessageClient(this).sendMessage(id, PATH_DELETE_FOLDER, str2.getBytes());
                                        try {
                                            Tasks.await(sendMessage3);
                                        } catch (ExecutionException e5) {
                                            e5.printStackTrace();
                                        } catch (InterruptedException e6) {
                                            e6.printStackTrace();
                                        }
                                        File file = new File(dir2, str2);
                                        if (file.exists()) {
                                            // Marker files sit flat inside the folder directory.
                                            // Deleting the listed files empties it before the
                                            // directory itself is removed.
                                            File[] listFiles2 = file.listFiles();
                                            if (listFiles2 != null) {
                                                for (File file2 : listFiles2) {
                                                    file2.delete();
                                                }
                                            }
                                            file.delete();
                                        }
                                    }
                                }
                            }
                            // cleared once the watch stops answering, which ends the transfer loop
                            boolean keepSyncing = true;
                            while (query2.moveToNext() && keepSyncing) {
                                String string2 = query2.getString(columnIndexOrThrow3);
                                if (!(string2 == null || !arrayList.contains(string2))) {
                                    String string3;
                                    try {
                                        string3 = query2.getString(columnIndexOrThrow5);
                                        if (string3 == null) {
                                            continue;
                                        }
                                    } catch (NullPointerException e24) {
                                        continue;
                                    }
                                    // The marker is keyed by bucket and display name. Two images
                                    // with the same display name in one bucket therefore share a
                                    // marker, and only the newest is sent.
                                    File file3 = new File(new File(dir2, string2), string3);
                                    if (!file3.exists()) {
                                        String string4 = query2.getString(columnIndexOrThrow2);
                                        try {
                                            // The capture time becomes part of the transfer path.
                                            // If it is empty or reading it throws
                                            // NullPointerException, the current time is used instead.
                                            timestamp = String.valueOf(query2.getString(columnIndexOrThrow4));
                                            if (timestamp.equals("null")) {
                                                timestamp = String.valueOf(System.currentTimeMillis());
                                            }
                                        } catch (NullPointerException e7) {
                                            timestamp = String.valueOf(System.currentTimeMillis());
                                        }
                                        int imageWidth = query2.getInt(columnIndexOrThrow6);
                                        int imageHeight = query2.getInt(columnIndexOrThrow7);
                                        // Width and height from MediaStore choose the sample
                                        // factor before decoding, so large images are subsampled
                                        // while decoding rather than loaded at full size. A 0 size
                                        // from the store gives factor 1.
                                        int computeInSampleSize = computeInSampleSize(imageWidth, imageHeight, MAX_THUMBNAIL_SIZE, MAX_THUMBNAIL_SIZE);
                                        Bitmap decodeSampledBitmap = decodeSampledBitmap(string4, computeInSampleSize);
                                        if (decodeSampledBitmap != null) {
                                            try {
                                                // EXIF orientations 3, 6 and 8 are rotated upright.
                                                // Orientation 1, mirrored values and unreadable EXIF
                                                // leave the bitmap as decoded. For 6 and 8 the width
                                                // and height swap.
                                                switch (new ExifInterface(string4).getAttributeInt("Orientation", 1)) {
                                                    case 1:
                                                        break;
                                                    case 3:
                                                        Matrix matrix = new Matrix();
                                                        matrix.postRotate(180.0f);
                                                        decodeSampledBitmap = Bitmap.createBitmap(decodeSampledBitmap, 0, 0, decodeSampledBitmap.getWidth(), decodeSampledBitmap.getHeight(), matrix, true);
                                                        break;
                                                    case 6:
                                                        Matrix matrix2 = new Matrix();
                                                        matrix2.postRotate(90.0f);
                                                        decodeSampledBitmap = Bitmap.createBitmap(decodeSampledBitmap, 0, 0, decodeSampledBitmap.getWidth(), decodeSampledBitmap.getHeight(), matrix2, true);
                                                        break;
                                                    case 8:
                                                        Matrix matrix3 = new Matrix();
                                                        matrix3.postRotate(270.0f);
                                                        decodeSampledBitmap = Bitmap.createBitmap(decodeSampledBitmap, 0, 0, decodeSampledBitmap.getWidth(), decodeSampledBitmap.getHeight(), matrix3, true);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } catch (IOException e8) {
                                                e8.printStackTrace();
                                            } catch (NullPointerException e9) {
                                                e9.printStackTrace();
                                            }
                                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                            // Both transfer methods send these same JPEG bytes.
                                            decodeSampledBitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, byteArrayOutputStream);
                                            boolean sendSuccess;
                                            if (syncMethod == SYNC_METHOD_MESSAGE) {
                                                // The path is the prefix, then the bucket name
                                                // appended directly, then "_" and the timestamp, for
                                                // example
                                                // "/com.elmetra.gallery.transferBitmapMsgCamera_1500000000000".
                                                // The timestamp has no underscore, so it follows the
                                                // last "_".
                                                Task<Integer> sendMessage4 = Wearable.getMessageClient(this).sendMessage(id, PATH_TRANSFER_BITMAP_MSG + string2 + "_" + timestamp, byteArrayOutputStream.toByteArray());
                                                try {
                                                    Tasks.await(sendMessage4);
                                                    sendSuccess = sendMessage4.isSuccessful();
                                                } catch (ExecutionException e10) {
                                                    e10.printStackTrace();
                                                    sendSuccess = false;
                                                } catch (InterruptedException e11) {
                                                    e11.printStackTrace();
                                                    sendSuccess = false;
                                                }
                                            } else {
                                                ChannelClient channelClient = Wearable.getChannelClient(this);
                                                // The channel path has the same layout under
                                                // PATH_TRANSFER_BITMAP. Success requires the channel
                                                // to open, its output stream to arrive and the write
                                                // to complete.
                                                Task<ChannelClient.Channel> openChannel = channelClient.openChannel(id, PATH_TRANSFER_BITMAP + string2 + "_" + timestamp);
                                                try {
                                                    Tasks.await(openChannel);
                                                    sendSuccess = openChannel.isSuccessful();
                                                } catch (ExecutionException e12) {
                                                    e12.printStackTrace();
                                                    sendSuccess = false;
                                                } catch (InterruptedException e13) {
                                                    e13.printStackTrace();
                                                    sendSuccess = false;
                                                }

                                                if (sendSuccess) {
                                                    try {
                                                        ChannelClient.Channel result2 = openChannel.getResult();
                                                        Task<OutputStream> outputStream = channelClient.getOutputStream(result2);
                                                        try {
                                                            Tasks.await(outputStream);
                                                            sendSuccess = outputStream.isSuccessful();
                                                        } catch (ExecutionException e14) {
                                                            e14.printStackTrace();
                                                            sendSuccess = false;
                                                        } catch (InterruptedException e15) {
                                                            e15.printStackTrace();
                                                            sendSuccess = false;
                                                        }
                                                        if (sendSuccess) {
                                                            OutputStream outputStream2 = null;
                                                            try {
                                                                outputStream2 = outputStream.getResult();
                                                                outputStream2.write(byteArrayOutputStream.toByteArray());
                                                            } catch (IllegalStateException e16) {
                                                                e16.printStackTrace();
                                                                sendSuccess = false;
                                                            } catch (RuntimeException | IOException e17) {
                                                                e17.printStackTrace();
                                                                sendSuccess = false;
                                                            }
                                                            if (outputStream2 != null) {
                                                                try {
                                                                    outputStream2.close();
                                                                } catch (IllegalStateException e18) {
                                                                    e18.printStackTrace();
                                                                } catch (RuntimeException e19) {
                                                                    e19.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                        // Once the channel has opened, it is closed even
                                                        // when getting the stream or writing failed.
                                                        try {
                                                            channelClient.close(result2);
                                                        } catch (IllegalStateException e20) {
                                                            e20.printStackTrace();
                                                        } catch (RuntimeException e21) {
                                                            e21.printStackTrace();
                                                        }
                                                    } catch (IOException e22) {
                                                        e22.printStackTrace();
                                                        sendSuccess = false;
                                                    } catch (NullPointerException e23) {
                                                        e23.printStackTrace();
                                                        sendSuccess = false;
                                                    }
                                                }
                                            }

                                            // The marker is written only after a successful send,
                                            // so a failed image is retried on the next pass.
                                            if (sendSuccess) {
                                                try {
                                                    file3.createNewFile();
                                                } catch (IOException e22) {
                                                    e22.printStackTrace();
                                                }
                                            } else {
                                                // A failed send alone does not stop the pass. A
                                                // second PATH_TEST probe decides whether the node
                                                // still answers, and only a failed probe ends the
                                                // loop.
                                                Task<Integer> sendMessage5 = Wearable.getMessageClient(this).sendMessage(id, PATH_TEST, null);
                                                boolean sendSuccess2;
                                                try {
                                                    Tasks.await(sendMessage5);
                                                    sendSuccess2 = sendMessage5.isSuccessful();
                                                } catch (ExecutionException e23) {
                                                    e23.printStackTrace();
                                                    sendSuccess2 = false;
                                                } catch (InterruptedException e24) {
                                                    e24.printStackTrace();
                                                    sendSuccess2 = false;
                                                }
                                                if (!sendSuccess2) {
                                                    keepSyncing = false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            query2.close();
                        }
                    }
                }
            }
        }
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // syncFolders blocks on Play services tasks, which Tasks.await does not allow on the main
        // thread, so the pass runs on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    syncFolders();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
