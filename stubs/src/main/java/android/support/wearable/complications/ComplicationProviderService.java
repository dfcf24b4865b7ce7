// Stand-in for the wearable support library's ComplicationProviderService (not served): the
// service a watch face binds, answering through the given IComplicationProvider. Calls reach the
// provider on the main thread: onComplicationActivated when a complication is activated,
// onComplicationUpdate when an update is requested.
package android.support.wearable.complications;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public abstract class ComplicationProviderService extends Service {
    public static final String ACTION_COMPLICATION_UPDATE_REQUEST =
            "android.support.wearable.complications.ACTION_COMPLICATION_UPDATE_REQUEST";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        // Answers every intent with a new binder; the library returns its provider binder only for
        // ACTION_COMPLICATION_UPDATE_REQUEST and null for other actions.
        return new IComplicationProvider.Stub() {
            @Override
            public void activateComplication(final int complicationId, final int dataType, IBinder manager) {
                final ComplicationManager complicationManager =
                        new ComplicationManager(IComplicationManager.Stub.asInterface(manager));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onComplicationActivated(complicationId, dataType, complicationManager);
                    }
                });
            }

            @Override
            public void deactivateComplication(final int complicationId) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onComplicationDeactivated(complicationId);
                    }
                });
            }

            @Override
            public void requestComplicationUpdate(final int complicationId, final int dataType, IBinder manager) {
                final ComplicationManager complicationManager =
                        new ComplicationManager(IComplicationManager.Stub.asInterface(manager));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onComplicationUpdate(complicationId, dataType, complicationManager);
                    }
                });
            }
        };
    }

    /** A watch face started showing the complication. */
    public void onComplicationActivated(int complicationId, int dataType, ComplicationManager complicationManager) {
    }

    /** The complication wants data; answer through complicationManager. */
    public abstract void onComplicationUpdate(int complicationId, int dataType, ComplicationManager complicationManager);

    public void onComplicationDeactivated(int complicationId) {
    }
}
