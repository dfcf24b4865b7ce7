/*
 * Copies downscaled, EXIF-rotated JPEG copies of photos from watched MediaStore buckets to a
 * reachable wearable node as a JobScheduler job. onStartJob starts a worker thread that runs
 * performSync, and onStopJob clears the volatile keepSyncing flag that the per-image loop checks.
 * performSync reads the sync method preference and takes the watched bucket names from the file
 * names in the private "folders_watch" directory. It then picks a node, probes it, and sends
 * create or delete folder messages for every bucket before it walks the images newest first. Each
 * image it sends gets an empty marker file under "transferred_images/<bucket>/<display name>", so
 * later runs skip it.
 */
package com.elmetra.gallery;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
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
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * Runs under JobScheduler. The work happens on a background thread, and the job reports its own
 * completion through jobFinished.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AutoSyncJob extends JobService {

    /**
     * Probe path that carries a null payload. It is sent once before syncing and again after any
     * failed image transfer to check whether the node is still reachable.
     */
    private static final String TEST_PATH = "/com.elmetra.gallery.test";
    /**
     * Create and delete folder messages carry the bucket name as bytes in the platform default
     * charset.
     */
    private static final String CREATE_FOLDER_PATH = "/com.elmetra.gallery.createFolder";
    private static final String DELETE_FOLDER_PATH = "/com.elmetra.gallery.deleteFolder";
    /**
     * For both transfer paths, the bucket name and the date taken are appended as
     * "<bucket>_<date>", so the payload holds only the JPEG bytes.
     */
    private static final String TRANSFER_BITMAP_MSG_PATH = "/com.elmetra.gallery.transferBitmapMsg";
    private static final String TRANSFER_BITMAP_PATH = "/com.elmetra.gallery.transferBitmap";
    /**
     * Capability used to look up candidate nodes, limited to reachable ones.
     */
    private static final String CAPABILITY_NAME = "com.elmetra.gallery.capability";
    /**
     * Used as both the required width and the required height when choosing the sample size for a
     * thumbnail.
     */
    private static final int MAX_THUMBNAIL_SIZE = 295;
    /**
     * Upper bound on the longer edge after sampling, applied even when the thumbnail target is
     * already met.
     */
    private static final int MAX_DECODE_DIMENSION = 1000;
    /**
     * JPEG quality on the 0 to 100 scale passed to Bitmap.compress.
     */
    private static final int JPEG_QUALITY = 70;

    /**
     * Values of the "sync_method" preference. Any value other than SYNC_METHOD_DEFAULT takes the
     * channel branch in performSync.
     */
    private static final int SYNC_METHOD_DEFAULT = 0;
    private static final int SYNC_METHOD_CHANNEL = 1;
    /**
     * Static and reloaded at the start of every performSync, so a preference change takes effect
     * on the next run.
     */
    private static int syncMethod;

    /**
     * Volatile because onStopJob writes it on the main thread while the worker thread reads it in
     * the image loop. The loop also clears it when the node stops answering probes.
     */
    private volatile boolean keepSyncing = true;

    /**
     * Returns a power of two. The first loop doubles the size while both halved dimensions,
     * divided by it, stay above the target. For 4000x3000 with a target of 295, halves of 2000 and
     * 1500 give 1, 2, 4, 8, and the loop stops at 8 because 2000/8 = 250. The second loop then
     * checks that max(500, 375) is at most 1000 and returns 8. For a 12000x400 panorama the first
     * loop never runs because 200 is not above 295, and the second loop doubles to 16 so the
     * longer edge is 750. A width or height of 0 skips the first loop.
     */
    private static int calculateInSampleSize(int preScaleWidth, int preScaleHeight, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        if (preScaleHeight > reqHeight || preScaleWidth > reqWidth) {
            int halfHeight = preScaleHeight / 2;
            int halfWidth = preScaleWidth / 2;

            while (halfHeight / inSampleSize > reqHeight
                    && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }
        // Caps the decoded size independently of the thumbnail target, so long, narrow images that
        // fail the both-dimensions test above are still shrunk.
        while (Math.max(preScaleWidth / inSampleSize, preScaleHeight / inSampleSize) > MAX_DECODE_DIMENSION) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Decodes with the given sample size. On OutOfMemoryError it retries once at twice the sample
     * size. It returns null if decoding throws, if a second OutOfMemoryError occurs, or if
     * BitmapFactory cannot decode the file, and callers skip the image in those cases.
     */
    private static Bitmap decodeBitmap(String path, int inSampleSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            return BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = inSampleSize * 2;
                return BitmapFactory.decodeFile(path, options);
            } catch (Exception retryException) {
                retryException.printStackTrace();
                return null;
            } catch (OutOfMemoryError retryError) {
                retryError.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Only API 23 and later have runtime permissions. Older releases grant permissions at install,
     * so the method reports true there.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasStoragePermission() {
        boolean hasPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * Blocks on the capability query, so it must run off the main thread. Returns the first node
     * flagged nearby; otherwise it returns the last node iterated. Returns null when the set is
     * empty, the task fails, or the wait throws.
     */
    private Node findNearbyNode() {

        try {
            Task<CapabilityInfo> capabilityInfoTask = Wearable.getCapabilityClient(this)
                    .getCapability(CAPABILITY_NAME, CapabilityClient.FILTER_REACHABLE);

            Tasks.await(capabilityInfoTask);

            if (capabilityInfoTask.isSuccessful()) {
                Set<Node> connectedNodes = capabilityInfoTask.getResult().getNodes();

                // Select one connected node, stopping at the first nearby one
                Node selectedNode = null;
                // The node is assigned before the nearby check, so with no nearby node the result
                // is whichever node the unordered set yields last.
                for (Node node : connectedNodes) {
                    selectedNode = node;
                    if (node.isNearby()) {
                        break;
                    }
                }
                return selectedNode;
            } else {
                return null;
            }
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
     * Runs the whole sync on the calling thread and blocks on every Wearable task. A missing node
     * or a null cursor calls jobFinished(params, true) to ask for a reschedule. Every other path
     * reaches the final jobFinished(params, false), including missing permission, an empty watch
     * list and a failed probe.
     */
    public void performSync(JobParameters params) {
        syncMethod = PreferenceManager.getDefaultSharedPreferences(AutoSyncJob.this).getInt("sync_method", SYNC_METHOD_DEFAULT);
        if (hasStoragePermission()) {
            ArrayList<String> watchFolderList = new ArrayList<>();

            // getDir creates the directory if it is absent. Only the entry names matter, since
            // each one is a watched bucket display name.
            File directory = AutoSyncJob.this.getDir("folders_watch", MODE_PRIVATE);
            if (directory.isDirectory()) {
                String[] files = directory.list();

                for (String fileName : files) {
                    watchFolderList.add(fileName);
                }

                // we have at least 1 bucket to sync
                if (watchFolderList.size() > 0) {
                    Node node = findNearbyNode();
                    // No reachable node: finish and ask the scheduler to retry later.
                    if (node == null) {
                        jobFinished(params, true);
                        return;
                    }
                    String nodeId = node.getId();

                    boolean success;
                    // Probe message that confirms the node accepts messages before any folder or
                    // image traffic.
                    Task<Integer> sendMessageTask =
                            Wearable.getMessageClient(AutoSyncJob.this).sendMessage(nodeId, TEST_PATH, null);

                    try {
                        // Block on a task and get the result synchronously
                        Tasks.await(sendMessageTask);
                        // Set only when the wait returns normally. isSuccessful is still checked
                        // below because the task's state decides the outcome.
                        success = true;
                    } catch (ExecutionException e) {
                        success = false;
                    } catch (InterruptedException e) {
                        success = false;
                    }

                    // If the probe fails, the method skips all work and ends with
                    // jobFinished(params, false).
                    if (success && sendMessageTask.isSuccessful()) {
                        ArrayList<String> bucketDisplayList = new ArrayList<>();
                        Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        String[] projection = new String[]{MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};
                        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
                        // The first query gathers distinct bucket names in the order of their
                        // newest image, so folder messages follow the same recency order.
                        Cursor cur = AutoSyncJob.this.getContentResolver().query(mediaUri, projection, null, null, sortOrder);

                        if (cur == null) {
                            jobFinished(params, true);
                            return;
                        }

                        int bucketDisplay = cur.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);

                        while (cur.moveToNext()) {
                            String bucketName = cur.getString(bucketDisplay);

                            // A null bucket name can be stored here once. It is skipped when the
                            // folder messages are sent.
                            if (!bucketDisplayList.contains(bucketName)) {
                                bucketDisplayList.add(bucketName);
                            }
                        }
                        cur.close();

                        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        String[] projection2 = new String[]{MediaStore.Images.ImageColumns.DATA,
                                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                                MediaStore.Images.Media.DATE_TAKEN,
                                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                                MediaStore.Images.ImageColumns.WIDTH,
                                MediaStore.Images.ImageColumns.HEIGHT};
                        String sortOrder2 = MediaStore.Images.Media.DATE_TAKEN + " DESC";
                        // The second query returns full rows for the image loop. This cursor stays
                        // open through the folder phase and is closed only after the loop.
                        Cursor cur2 = AutoSyncJob.this.getContentResolver().query(uri, projection2, null, null, sortOrder2);

                        if (cur2 == null) {
                            jobFinished(params, true);
                            return;
                        }

                        int dataColumn = cur2.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                        int bucketDisplayColumn = cur2.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                        int dateTakenColumn = cur2.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
                        int displayNameColumn = cur2.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                        int widthColumn = cur2.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.WIDTH);
                        int heightColumn = cur2.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.HEIGHT);

                        // Mirrors the watched buckets. Its empty marker files record which images
                        // have already been sent.
                        File imageDir = AutoSyncJob.this.getDir("transferred_images", MODE_PRIVATE);

                        // Every bucket that has images gets exactly one folder message. A failed
                        // message is only logged, and the local change is made regardless.
                        for (String bucketName : bucketDisplayList) {
                            if (bucketName != null) {
                                if (watchFolderList.contains(bucketName)) {
                                    Task<Integer> createFolderTask =
                                            Wearable.getMessageClient(AutoSyncJob.this).sendMessage(nodeId, CREATE_FOLDER_PATH, bucketName.getBytes());
                                    try {
                                        // Block on a task and get the result synchronously
                                        Tasks.await(createFolderTask);
                                    } catch (ExecutionException e) {
                                        e.printStackTrace();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // The local folder holds marker files for this bucket. mkdir
                                    // returning false because the folder already exists is
                                    // ignored.
                                    File file = new File(imageDir, bucketName);
                                    file.mkdir();
                                } else {
                                    Task<Integer> deleteFolderTask =
                                            Wearable.getMessageClient(AutoSyncJob.this).sendMessage(nodeId, DELETE_FOLDER_PATH, bucketName.getBytes());
                                    try {
                                        // Block on a task and get the result synchronously
                                        Tasks.await(deleteFolderTask);
                                    } catch (ExecutionException e) {
                                        e.printStackTrace();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // Removing the markers of an unwatched bucket means that
                                    // re-watching it later resends every image.
                                    File file = new File(imageDir, bucketName);
                                    if (file.exists()) {
                                        // Files are deleted first because File.delete fails on a
                                        // non-empty directory. Only one level is cleared.
                                        File[] filesInFolder = file.listFiles();
                                        if (filesInFolder != null) {
                                            for (File entry : filesInFolder) {
                                                entry.delete();
                                            }
                                        }
                                        file.delete();
                                    }
                                }
                            }
                        }

                        // keepSyncing is checked before each row, so a stop request or a failed
                        // probe ends the loop after the current image.
                        while (cur2.moveToNext() && keepSyncing) {

                            String bucketName = cur2.getString(bucketDisplayColumn);

                            if (bucketName != null && watchFolderList.contains(bucketName)) {

                                String imageName;
                                try {
                                    imageName = cur2.getString(displayNameColumn);
                                } catch (NullPointerException e) {
                                    continue;
                                }

                                if (imageName == null) {
                                    continue;
                                }
                                File folder = new File(imageDir, bucketName);
                                File imgFile = new File(folder, imageName);

                                // The marker is keyed by bucket and display name. Two images with
                                // the same display name in one bucket share a marker, so only the
                                // first one is sent.
                                if (!imgFile.exists()) {

                                    String imagePath = cur2.getString(dataColumn);

                                    String dateTaken;
                                    try {
                                        // String.valueOf turns a null column into the text "null",
                                        // hence the comparison. The current time in milliseconds
                                        // becomes the fallback that is embedded in the transfer
                                        // path.
                                        dateTaken = String.valueOf(cur2.getString(dateTakenColumn));
                                        if (dateTaken.equals("null")) {
                                            dateTaken = String.valueOf(System.currentTimeMillis());
                                        }
                                    } catch (NullPointerException e) {
                                        dateTaken = String.valueOf(System.currentTimeMillis());
                                    }

                                    // Dimensions come from MediaStore rather than from the file.
                                    // Stored zeros leave only the MAX_DECODE_DIMENSION cap in
                                    // effect.
                                    int inSampleSize =
                                            calculateInSampleSize(cur2.getInt(widthColumn),
                                                    cur2.getInt(heightColumn), MAX_THUMBNAIL_SIZE, MAX_THUMBNAIL_SIZE);

                                    Bitmap bitmap = decodeBitmap(imagePath, inSampleSize);

                                    // An image that cannot be decoded gets no marker, so it is
                                    // tried again on the next run.
                                    if (bitmap == null) {
                                        continue;
                                    }

                                    // Only the three pure rotations are applied. Mirrored and
                                    // other orientation values keep the bitmap as decoded. An EXIF
                                    // read error is logged and the unrotated bitmap is still sent.
                                    try {
                                        ExifInterface exif = new ExifInterface(imagePath);

                                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                                        if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                                            // Do nothing. The original image is fine.
                                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                            Matrix matrix = new Matrix();
                                            matrix.postRotate(90);
                                            // The rotation is applied to the already sampled
                                            // bitmap, so its cost scales with the thumbnail size
                                            // and not with the photo.
                                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                            Matrix matrix = new Matrix();
                                            matrix.postRotate(180);
                                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                            Matrix matrix = new Matrix();
                                            matrix.postRotate(270);
                                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }

                                    //bitmap is rotated correctly
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    // The whole JPEG is buffered in memory because both transfer
                                    // methods send it as a single byte array.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);

                                    boolean successfulTransfer;

                                    // Message mode sends one message whose path encodes the bucket
                                    // and date and whose payload is the JPEG.
                                    if (syncMethod == SYNC_METHOD_DEFAULT) {
                                        Task<Integer> transferTask =
                                                Wearable.getMessageClient(AutoSyncJob.this).sendMessage(nodeId, TRANSFER_BITMAP_MSG_PATH + bucketName + '_' + dateTaken, stream.toByteArray());
                                        try {
                                            Tasks.await(transferTask);
                                            successfulTransfer = transferTask.isSuccessful();
                                        } catch (ExecutionException e) {
                                            e.printStackTrace();
                                            successfulTransfer = false;
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                            successfulTransfer = false;
                                        }
                                    } else {
                                        // Channel mode opens a channel, gets its output stream,
                                        // writes the bytes, and closes the stream and then the
                                        // channel. successfulTransfer stays true only if every
                                        // awaited step and the write succeed.
                                        ChannelClient channelClient = Wearable.getChannelClient(AutoSyncJob.this);

                                        Task<ChannelClient.Channel> openChannelTask =
                                                channelClient.openChannel(nodeId, TRANSFER_BITMAP_PATH + bucketName + '_' + dateTaken);

                                        try {
                                            Tasks.await(openChannelTask);
                                            successfulTransfer = openChannelTask.isSuccessful();
                                        } catch (ExecutionException e) {
                                            e.printStackTrace();
                                            successfulTransfer = false;
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                            successfulTransfer = false;
                                        }

                                        if (successfulTransfer) {
                                            try {
                                                // Reached only after the open task reported success,
                                                // so getResult returns the channel.
                                                ChannelClient.Channel channel = openChannelTask.getResult();

                                                Task<OutputStream> openOutputStreamTask = channelClient.getOutputStream(channel);
                                                try {
                                                    Tasks.await(openOutputStreamTask);
                                                    successfulTransfer = openOutputStreamTask.isSuccessful();
                                                } catch (ExecutionException e) {
                                                    e.printStackTrace();
                                                    successfulTransfer = false;
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                    successfulTransfer = false;
                                                }

                                                if (successfulTransfer) {
                                                    OutputStream out = null;
                                                    try {
                                                        // The stream is fetched only after its task
                                                        // succeeded. Any failure from it or from the write
                                                        // marks the transfer as failed.
                                                        out = openOutputStreamTask.getResult();
                                                        out.write(stream.toByteArray());
                                                    } catch (IllegalStateException e) {
                                                        e.printStackTrace();
                                                        successfulTransfer = false;
                                                    } catch (RuntimeException | IOException e) {
                                                        e.printStackTrace();
                                                        successfulTransfer = false;
                                                    }
                                                    // The stream is closed even after a failed write.
                                                    // Close failures are logged and do not change the
                                                    // outcome.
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
                                                // The channel is closed whether or not the write
                                                // succeeded. The Task that close returns is not
                                                // awaited.
                                                try {
                                                    channelClient.close(channel);
                                                } catch (IllegalStateException e) {
                                                    e.printStackTrace();
                                                } catch (RuntimeException e) {
                                                    e.printStackTrace();
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                successfulTransfer = false;
                                            } catch (NullPointerException e) {
                                                e.printStackTrace();
                                                successfulTransfer = false;
                                            }
                                        }
                                    }

                                    // On success, an empty marker file is created so later runs
                                    // skip this image. If creation fails, the image is sent again
                                    // next time.
                                    if (successfulTransfer) {
                                        try {
                                            imgFile.createNewFile();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // After a failed transfer, the node is probed. A failed
                                        // probe stops the loop. A good probe leaves this image
                                        // unmarked for the next run and moves on to the next one.
                                        Task<Integer> testTask =
                                                Wearable.getMessageClient(AutoSyncJob.this).sendMessage(nodeId, TEST_PATH, null);

                                        boolean testSuccess;
                                        try {
                                            // Block on a task and get the result synchronously
                                            Tasks.await(testTask);
                                            testSuccess = testTask.isSuccessful();
                                        } catch (ExecutionException e) {
                                            e.printStackTrace();
                                            testSuccess = false;
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                            testSuccess = false;
                                        }
                                        if (!testSuccess) {
                                            keepSyncing = false;
                                        }
                                    }
                                }
                            }
                        }
                        // Closed after the loop, whether it ran out of rows or was stopped through
                        // keepSyncing.
                        cur2.close();
                    }
                }
            }
        }
        // Reports completion without a reschedule. The early returns above have already called
        // jobFinished.
        jobFinished(params, false);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {

        // performSync blocks on Tasks.await, so it runs on its own thread rather than on the main
        // thread that calls onStartJob.
        Thread autoSyncThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // Reset so that a false value left on this instance by an earlier stop or
                    // failed probe does not end the new run at once.
                    keepSyncing = true;
                    performSync(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        autoSyncThread.start();

        // True tells JobScheduler that the work continues asynchronously until jobFinished is
        // called.
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {

        // Clears the flag so the image loop exits at its next check. Returning false asks for no
        // reschedule after the stop.
        keepSyncing = false;

        return false;
    }

}
