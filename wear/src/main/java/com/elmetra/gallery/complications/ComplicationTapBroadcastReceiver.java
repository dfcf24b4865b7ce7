/*
 * Builds broadcast PendingIntents that carry a complication provider component and a complication
 * id, and on receipt asks that provider to refresh that complication through
 * ProviderUpdateRequester; the complication services in this package set this intent as their tap
 * action.
 */
package com.elmetra.gallery.complications;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.complications.ProviderUpdateRequester;

/**
 * Simple BroadcastReceiver that requests new complication data when the complication is tapped.
 */
public class ComplicationTapBroadcastReceiver extends BroadcastReceiver {

    /**
     * Extra keys written by createTapIntent and read back by onReceive, so both sides must use the
     * same strings.
     */
    private static final String ACTION_COMPLICATION_ID = "com.elmetra.gallery.complications.watchface.provider.action.COMPLICATION_ID";
    private static final String ACTION_PROVIDER_COMPONENT = "com.elmetra.gallery.complications.watchface.provider.action.PROVIDER_COMPONENT";

    static PendingIntent createTapIntent(Context context, ComponentName providerComponent, int complicationId) {
        Intent intent = new Intent(context, ComplicationTapBroadcastReceiver.class);
        intent.putExtra(ACTION_PROVIDER_COMPONENT, providerComponent);
        intent.putExtra(ACTION_COMPLICATION_ID, complicationId);
        // Using the complication id as request code keeps one PendingIntent per complication,
        // since intents that differ only in extras would otherwise match; FLAG_UPDATE_CURRENT
        // replaces the extras of an existing one.
        return PendingIntent.getBroadcast(context, complicationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        ComponentName complicationProviderComponent = extras.getParcelable(ACTION_PROVIDER_COMPONENT);
        // getInt returns 0 when the extra is absent.
        int complicationId = extras.getInt(ACTION_COMPLICATION_ID);
        if (complicationProviderComponent != null) {
            ProviderUpdateRequester complicationProviderRequester = new ProviderUpdateRequester(context, complicationProviderComponent);

            // Requests a complication update for the supplied complication id.
            complicationProviderRequester.requestUpdate(complicationId);
        }
    }
}
