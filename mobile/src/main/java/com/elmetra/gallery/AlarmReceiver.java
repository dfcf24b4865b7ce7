/*
 * Forwards every broadcast it receives, whatever its intent carries, as an explicit start of
 * AutoSyncService, so the receiver itself does no sync work.
 */
package com.elmetra.gallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Below Lollipop, MainScreen schedules auto-sync as a repeating alarm that lands here. Each alarm
 * starts AutoSyncService, which makes one sync pass and stops itself.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, AutoSyncService.class));
    }
}
