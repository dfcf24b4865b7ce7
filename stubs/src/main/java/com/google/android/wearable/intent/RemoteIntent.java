// Stand-in for the wearable support library's RemoteIntent: with a node of the stand-in data layer
// (com.google.android.gms.wearable.Wearable) connected, the intent goes to it and is kept where a
// run can read it; with none, the result says it failed.
package com.google.android.wearable.intent;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.List;

public class RemoteIntent {
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 1;

    private static final List<Intent> sentIntents = new ArrayList<>();

    public static void startRemoteActivity(Context context, Intent intent, ResultReceiver resultReceiver) {
        // Any intent is accepted and only recorded here; the wearable library accepts just VIEW
        // intents and starts them remotely.
        int result = RESULT_FAILED;
        if (Wearable.anyNodeConnected()) {
            synchronized (sentIntents) {
                sentIntents.add(intent);
            }
            result = RESULT_OK;
        }
        if (resultReceiver != null) {
            resultReceiver.send(result, null);
        }
    }

    /** The intents that reached the other device, oldest first. */
    public static List<Intent> getSentIntents() {
        synchronized (sentIntents) {
            return new ArrayList<>(sentIntents);
        }
    }
}
