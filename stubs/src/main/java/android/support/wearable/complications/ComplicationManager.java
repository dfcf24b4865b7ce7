// Stand-in for the wearable support library's ComplicationManager (not served): a provider's
// answers, sent through the watch's IComplicationManager. No data means no update is needed.
package android.support.wearable.complications;

import android.os.RemoteException;

public class ComplicationManager {
    private final IComplicationManager service;

    public ComplicationManager(IComplicationManager service) {
        this.service = service;
    }

    public void updateComplicationData(int complicationId, ComplicationData data) {
        try {
            // No type is refused here; the library throws IllegalArgumentException for TYPE_EMPTY
            // or TYPE_NOT_CONFIGURED data.
            service.updateComplicationData(complicationId, data);
        } catch (RemoteException e) {
            throw new IllegalStateException("Complication manager not reachable", e);
        }
    }

    /** Tells the watch that the complication keeps what it shows. */
    public void noUpdateRequired(int complicationId) {
        updateComplicationData(complicationId, null);
    }
}
