// Stand-in for the wearable support library's ProviderUpdateRequester (not served): a broadcast
// asking the watch's complication system to call the provider again for some complications.
package android.support.wearable.complications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ProviderUpdateRequester {
    public static final String ACTION_REQUEST_UPDATE =
            "android.support.wearable.complications.ACTION_REQUEST_UPDATE";
    public static final String EXTRA_PROVIDER_COMPONENT =
            "android.support.wearable.complications.EXTRA_PROVIDER_COMPONENT";
    public static final String EXTRA_COMPLICATION_IDS =
            "android.support.wearable.complications.EXTRA_COMPLICATION_IDS";

    private final Context context;
    private final ComponentName providerComponent;

    public ProviderUpdateRequester(Context context, ComponentName providerComponent) {
        this.context = context;
        this.providerComponent = providerComponent;
    }

    public void requestUpdate(int... complicationIds) {
        // The broadcast names no receiving package and carries only the component and ids; the
        // library also adds a PendingIntent that identifies the caller.
        Intent intent = new Intent(ACTION_REQUEST_UPDATE);
        intent.putExtra(EXTRA_PROVIDER_COMPONENT, providerComponent);
        intent.putExtra(EXTRA_COMPLICATION_IDS, complicationIds);
        context.sendBroadcast(intent);
    }
}
