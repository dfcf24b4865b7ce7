/*
 * Copies downsized photos from watched MediaStore buckets to a reachable Wearable node, once per
 * service instance. onCreate starts a worker thread that runs syncFolders. syncFolders reads the
 * watched bucket names from the entries of a private "folders_watch" directory, finds a node
 * through findNearbyNode and probes it with a test message. It then tells the node to create or
 * delete a folder for every bucket, and sends each unsent image of a watched bucket as a JPEG, by
 * message or by channel depending on the "sync_method" preference. Empty marker files under
 * "transferred_images/<bucket>/<display name>" record what was sent, so later runs skip it.
 */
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

public class AutoSyncService extends Service {
    /**
     * Message paths the node acts on. The two transfer paths are prefixes: the bucket name, "_"
     * and a timestamp are appended to them.
     */
    private static final String PATH_TEST = "/com.elmetra.gallery.test";
    private static final String PATH_CREATE_FOLDER = "/com.elmetra.gallery.createFolder";
    private static final String PATH_DELETE_FOLDER = "/com.elmetra.gallery.deleteFolder";
    private static final String PATH_TRANSFER_BITMAP_MSG = "/com.elmetra.gallery.transferBitmapMsg";
    private static final String PATH_TRANSFER_BITMAP = "/com.elmetra.gallery.transferBitmap";

    /**
     * Capability the receiving node must advertise; findNearbyNode only considers reachable nodes
     * that have it.
     */
    private static final String CAPABILITY_NAME = "com.elmetra.gallery.capability";

    /**
     * Target width and height, in pixels, that computeInSampleSize shrinks toward when choosing a
     * sample size.
     */
    private static final int MAX_THUMBNAIL_SIZE = 295;
    /**
     * Upper bound on the longer side of the decoded bitmap, applied after the thumbnail-based
     * sampling.
     */
    private static final int MAX_DECODE_DIMENSION = 1000;
    private static final int JPEG_QUALITY = 70;

    /**
     * Values of the "sync_method" preference. Message sends the JPEG as the payload of one
     * message, and channel streams it through a ChannelClient channel. Any value other than
     * SYNC_METHOD_MESSAGE takes the channel path.
     */
    private static final int SYNC_METHOD_MESSAGE = 0;
    private static final int SYNC_METHOD_CHANNEL = 1;
    /**
     * Static, so one value is shared by all instances; syncFolders reloads it from preferences at
     * the start of every run.
     */
    private static int syncMethod;

    /**
     * Returns a power of two for BitmapFactory.Options.inSampleSize. The first loop doubles it
     * while both halved sides, divided by it, still exceed the limits. The second loop keeps
     * doubling until the longer sampled side is at most MAX_DECODE_DIMENSION. For 4000x3000 with
     * limits of 295, the halves 1500 and 2000 pass at 1, 2 and 4, and 187 fails at 8; the longer
     * side is then 500, so the result is 8. For 300x5000 the first loop stays at 1 because 150 is
     * under 295, and the second loop goes to 8 (625). Zero sizes give 1.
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
     * Decodes the file at the given sample size. On OutOfMemoryError it retries once at twice the
     * sample size. It returns null when decoding fails, throws, or both attempts run out of
     * memory, so callers must check the result.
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
            } catch (Exception retryException) {
                retryException.printStackTrace();
            } catch (OutOfMemoryError retryError) {
                retryError.printStackTrace();
            }
        }
        return bmpResult;
    }

    /**
     * Before Android 6.0 storage permission is granted at install time, so only newer versions
     * need the runtime check of READ_EXTERNAL_STORAGE.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return PackageManager.PERMISSION_GRANTED == checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Blocks on Tasks.await, so it must run off the main thread. It returns the first reachable
     * capable node that reports isNearby. If none does, the loop leaves node set to the last one
     * iterated. The result is null when there are no nodes or when awaiting the lookup fails.
     */
    private Node findNearbyNode() {
        Node node = null;
        try {
            CapabilityClient capabilityClient = Wearable.getCapabilityClient(this);
            Task<CapabilityInfo> task = capabilityClient.getCapability(CAPABILITY_NAME, CapabilityClient.FILTER_REACHABLE);
            Tasks.await(task);
            if (task.isSuccessful()) {
                CapabilityInfo capabilityInfo = task.getResult();
                Iterator<Node> iterator = capabilityInfo.getNodes().iterator();
                while (iterator.hasNext()) {
                    node = iterator.next();
                    if (node.isNearby()) {
                        break;
                    }
                }
            }
        } catch (NullPointerException e) {
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
            return null;
        }
        return node;
    }

    /**
     * Runs the whole sync on the calling thread, blocking on each Wearable task in turn. The early
     * exits (missing permission, no watched folders, no node, a failed probe or a null cursor) all
     * end in stopSelf. Folder messages for all buckets go out before any image, and marker
     * directories are made before markers are written into them.
     */
    public void syncFolders() {
        String timestamp;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing preference means sending by message.
        syncMethod = sharedPreferences.getInt("sync_method", SYNC_METHOD_MESSAGE);

        if (hasStoragePermission()) {
            ArrayList<String> watchedFolders = new ArrayList<>();
            // Context.getDir creates the directory if it does not exist. Each entry's name is
            // taken as one watched bucket name; its contents are never read.
            File dir = getDir("folders_watch", MODE_PRIVATE);
            if (dir.isDirectory()) {
                String[] folderNames = dir.list();
                for (String folderName : folderNames) {
                    watchedFolders.add(folderName);
                }
                // With no watched folders, nothing is contacted, not even the node.
                if (watchedFolders.size() > 0) {
                    Node node = findNearbyNode();
                    if (node != null) {
                        String nodeId = node.getId();
                        boolean exception = false;
                        // Test message with no payload. MediaStore is only queried if this send
                        // succeeds, so an unreachable node costs one round trip.
                        Task<Integer> probeTask = Wearable.getMessageClient(this).sendMessage(nodeId, PATH_TEST, null);
                        try {
                            Tasks.await(probeTask);
                        } catch (ExecutionException e) {
                            exception = true;
                        } catch (InterruptedException e) {
                            exception = true;
                        }
                        if (!exception && probeTask.isSuccessful()) {
                            ArrayList<String> bucketNames = new ArrayList<>();
                            // Collects each distinct bucket name once, in the order of its newest
                            // image, since rows come sorted by DATE_TAKEN descending. A null
                            // bucket name is kept here and skipped later.
                            Cursor bucketCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME}, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
                            if (bucketCursor == null) {
                                stopSelf();
                                return;
                            }
                            int bucketColumn = bucketCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                            while (bucketCursor.moveToNext()) {
                                String bucketName = bucketCursor.getString(bucketColumn);
                                if (!bucketNames.contains(bucketName)) {
                                    bucketNames.add(bucketName);
                                }
                            }
                            bucketCursor.close();
                            // Second pass over the same table, with every column the transfer
                            // needs and again newest first, so recent photos go before older ones
                            // if the loop stops early.
                            Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.HEIGHT}, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
                            if (imageCursor == null) {
                                stopSelf();
                                return;
                            }
                            int dataColumn = imageCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                            int bucketDisplayColumn = imageCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                            int dateTakenColumn = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
                            int displayNameColumn = imageCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                            int widthColumn = imageCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.WIDTH);
                            int heightColumn = imageCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.HEIGHT);
                            // Holds one subdirectory per watched bucket, each filled with empty
                            // marker files named after sent images.
                            File transferDir = getDir("transferred_images", MODE_PRIVATE);
                            // Every bucket found in MediaStore gets a message: create for watched
                            // ones, delete for the rest. A watched name with no images in
                            // MediaStore gets neither. Failed sends are only logged, and the loop
                            // goes on.
                            for (String bucketName : bucketNames) {
                                if (bucketName != null) {
                                    if (watchedFolders.contains(bucketName)) {
                                        Task<Integer> createFolderTask = Wearable.getMessageClient(this).sendMessage(nodeId, PATH_CREATE_FOLDER, bucketName.getBytes());
                                        try {
                                            Tasks.await(createFolderTask);
                                        } catch (ExecutionException e) {
                                            e.printStackTrace();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // The marker directory must exist before markers are
                                        // created in it; mkdir just returns false when it already
                                        // does.
                                        new File(transferDir, bucketName).mkdir();
                                    } else {
                                        Task<Integer> deleteFolderTask = Wearable.getMessageClient(this).sendMessage(nodeId, PATH_DELETE_FOLDER, bucketName.getBytes());
                                        try {
                                            Tasks.await(deleteFolderTask);
                                        } catch (ExecutionException e) {
                                            e.printStackTrace();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // Removing the markers and then the directory means that,
                                        // if the bucket is watched again, all its images count as
                                        // unsent and are transferred anew. File.delete only
                                        // removes empty directories, so the markers go first.
                                        File file = new File(transferDir, bucketName);
                                        if (file.exists()) {
                                            File[] markers = file.listFiles();
                                            if (markers != null) {
                                                for (File marker : markers) {
                                                    marker.delete();
                                                }
                                            }
                                            file.delete();
                                        }
                                    }
                                }
                            }
                            // cleared once the watch stops answering, which ends the transfer loop
                            boolean keepSyncing = true;
                            while (imageCursor.moveToNext() && keepSyncing) {
                                String bucketName = imageCursor.getString(bucketDisplayColumn);
                                // Images outside watched buckets are passed over without any work.
                                if (bucketName != null && watchedFolders.contains(bucketName)) {
                                    String imageName;
                                    try {
                                        // The display name names the marker file, so an image
                                        // without one cannot be tracked and is skipped.
                                        imageName = imageCursor.getString(displayNameColumn);
                                        if (imageName == null) {
                                            continue;
                                        }
                                    } catch (NullPointerException e) {
                                        continue;
                                    }
                                    // An image counts as sent when a file with its display name
                                    // exists in its bucket's marker directory; its path and date
                                    // play no part in the check.
                                    File markerFile = new File(new File(transferDir, bucketName), imageName);
                                    if (!markerFile.exists()) {
                                        String imagePath = imageCursor.getString(dataColumn);
                                        try {
                                            // The capture time becomes part of the transfer path.
                                            // If it is empty or reading it throws
                                            // NullPointerException, the current time is used instead.
                                            timestamp = String.valueOf(imageCursor.getString(dateTakenColumn));
                                            // Cursor.getString yields null for a missing value,
                                            // and String.valueOf turns that into the text "null",
                                            // which is what this compares against.
                                            if (timestamp.equals("null")) {
                                                timestamp = String.valueOf(System.currentTimeMillis());
                                            }
                                        } catch (NullPointerException e) {
                                            timestamp = String.valueOf(System.currentTimeMillis());
                                        }
                                        // Pixel sizes come from MediaStore, not from the file. If
                                        // they read as 0, computeInSampleSize returns 1 and the
                                        // image decodes at full size, with decodeSampledBitmap's
                                        // retry at double the sample size covering an
                                        // out-of-memory error.
                                        int imageWidth = imageCursor.getInt(widthColumn);
                                        int imageHeight = imageCursor.getInt(heightColumn);
                                        int inSampleSize = computeInSampleSize(imageWidth, imageHeight, MAX_THUMBNAIL_SIZE, MAX_THUMBNAIL_SIZE);
                                        Bitmap bitmap = decodeSampledBitmap(imagePath, inSampleSize);
                                        // A null bitmap leaves the image unmarked and does not
                                        // count as a failed send, so no probe runs and the next
                                        // sync tries it again.
                                        if (bitmap != null) {
                                            try {
                                                // Rotates by the EXIF orientation after
                                                // downsampling, so the rotation works on the small
                                                // bitmap. Only the three plain rotations are
                                                // applied. Flipped and transposed values, and a
                                                // failed EXIF read, leave the bitmap as decoded.
                                                switch (new ExifInterface(imagePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                                                    case ExifInterface.ORIENTATION_NORMAL:
                                                        break;
                                                    case ExifInterface.ORIENTATION_ROTATE_180:
                                                        Matrix rotate180 = new Matrix();
                                                        rotate180.postRotate(180.0f);
                                                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotate180, true);
                                                        break;
                                                    case ExifInterface.ORIENTATION_ROTATE_90:
                                                        Matrix rotate90 = new Matrix();
                                                        rotate90.postRotate(90.0f);
                                                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotate90, true);
                                                        break;
                                                    case ExifInterface.ORIENTATION_ROTATE_270:
                                                        Matrix rotate270 = new Matrix();
                                                        rotate270.postRotate(270.0f);
                                                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotate270, true);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            } catch (NullPointerException e) {
                                                e.printStackTrace();
                                            }
                                            // The whole JPEG is held in memory and sent as one
                                            // byte array by either method.
                                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, byteArrayOutputStream);
                                            boolean sendSuccess;
                                            if (syncMethod == SYNC_METHOD_MESSAGE) {
                                                // The path is the prefix, then the bucket name
                                                // appended directly, then "_" and the timestamp, for
                                                // example
                                                // "/com.elmetra.gallery.transferBitmapMsgCamera_1500000000000".
                                                // The timestamp has no underscore, so it follows the
                                                // last "_".
                                                Task<Integer> transferTask = Wearable.getMessageClient(this).sendMessage(nodeId, PATH_TRANSFER_BITMAP_MSG + bucketName + "_" + timestamp, byteArrayOutputStream.toByteArray());
                                                // A failed or interrupted await counts as a failed
                                                // send, which leads to the probe below.
                                                try {
                                                    Tasks.await(transferTask);
                                                    sendSuccess = transferTask.isSuccessful();
                                                } catch (ExecutionException e) {
                                                    e.printStackTrace();
                                                    sendSuccess = false;
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                    sendSuccess = false;
                                                }
                                            } else {
                                                // Channel transfer in three awaited steps, each
                                                // gated on the previous one: open a channel on the
                                                // transfer path, get its output stream, then write
                                                // the bytes. Each result is read with getResult only
                                                // after its task succeeded.
                                                ChannelClient channelClient = Wearable.getChannelClient(this);
                                                Task<ChannelClient.Channel> openChannelTask = channelClient.openChannel(nodeId, PATH_TRANSFER_BITMAP + bucketName + "_" + timestamp);
                                                try {
                                                    Tasks.await(openChannelTask);
                                                    sendSuccess = openChannelTask.isSuccessful();
                                                } catch (ExecutionException e) {
                                                    e.printStackTrace();
                                                    sendSuccess = false;
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                    sendSuccess = false;
                                                }

                                                if (sendSuccess) {
                                                    try {
                                                        ChannelClient.Channel channel = openChannelTask.getResult();
                                                        Task<OutputStream> outputStreamTask = channelClient.getOutputStream(channel);
                                                        try {
                                                            Tasks.await(outputStreamTask);
                                                            sendSuccess = outputStreamTask.isSuccessful();
                                                        } catch (ExecutionException e) {
                                                            e.printStackTrace();
                                                            sendSuccess = false;
                                                        } catch (InterruptedException e) {
                                                            e.printStackTrace();
                                                            sendSuccess = false;
                                                        }
                                                        if (sendSuccess) {
                                                            OutputStream out = null;
                                                            try {
                                                                out = outputStreamTask.getResult();
                                                                out.write(byteArrayOutputStream.toByteArray());
                                                            } catch (IllegalStateException e) {
                                                                e.printStackTrace();
                                                                sendSuccess = false;
                                                            } catch (RuntimeException | IOException e) {
                                                                e.printStackTrace();
                                                                sendSuccess = false;
                                                            }
                                                            // The stream is closed whether or not the write
                                                            // succeeded.
                                                            if (out != null) {
                                                                try {
                                                                    out.close();
                                                                } catch (IllegalStateException e) {
                                                                    e.printStackTrace();
                                                                } catch (RuntimeException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                        // The channel is closed after the stream, even when
                                                        // getting or writing the stream failed.
                                                        try {
                                                            channelClient.close(channel);
                                                        } catch (IllegalStateException e) {
                                                            e.printStackTrace();
                                                        } catch (RuntimeException e) {
                                                            e.printStackTrace();
                                                        }
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                        sendSuccess = false;
                                                    } catch (NullPointerException e) {
                                                        e.printStackTrace();
                                                        sendSuccess = false;
                                                    }
                                                }
                                            }

                                            // The marker is written only after a successful send;
                                            // if creating it fails, the image is sent again on the
                                            // next sync.
                                            if (sendSuccess) {
                                                try {
                                                    markerFile.createNewFile();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                // After a failed send, a new test message decides
                                                // what follows. If the node still answers, the loop
                                                // moves on to the next image and this one stays
                                                // unmarked for a later sync.
                                                Task<Integer> probeAgainTask = Wearable.getMessageClient(this).sendMessage(nodeId, PATH_TEST, null);
                                                boolean probeSuccess;
                                                try {
                                                    Tasks.await(probeAgainTask);
                                                    probeSuccess = probeAgainTask.isSuccessful();
                                                } catch (ExecutionException e) {
                                                    e.printStackTrace();
                                                    probeSuccess = false;
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                    probeSuccess = false;
                                                }
                                                if (!probeSuccess) {
                                                    keepSyncing = false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Reached whether the image loop ran out of rows or stopped early.
                            imageCursor.close();
                        }
                    }
                }
            }
        }
        // Ends the started service once the run finishes, so each sync needs the service to be
        // started again.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound; returning null refuses binding.
        return null;
    }

    @Override
    public void onCreate() {
        // syncFolders blocks on Tasks.await, which must not run on the main thread, so it gets its
        // own thread. The sync starts in onCreate and onStartCommand is not overridden, so start
        // requests that arrive while the service is still running do not start a second sync.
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
