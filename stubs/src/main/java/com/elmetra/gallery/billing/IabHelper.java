// Billing stand-in: in-app billing talks to an app store that is not here. It answers unpaid:
// setup succeeds, the inventory owns nothing and a purchase fails. Only a test's own call
// (allowNextPurchase) lets one purchase succeed, and what it buys stays owned for later queries
// until forgetPurchases.
package com.elmetra.gallery.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private static final Map<String, Purchase> owned = new HashMap<>();
    private static boolean nextPurchaseAllowed;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private boolean disposed;

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface OnInventoryQueryListener {
        void onInventoryQueryFinished(IabResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Keeps none of its arguments, so no purchase signature is ever checked, unlike the helper
     * this imitates, which verifies purchases with the public key.
     */
    public IabHelper(Context context, String base64PublicKey, String packageName) {
    }

    /** A test's own call: the next purchase flow succeeds. */
    public static synchronized void allowNextPurchase() {
        nextPurchaseAllowed = true;
    }

    /** A test's own call: nothing is owned any more, and purchases fail again. */
    public static synchronized void forgetPurchases() {
        owned.clear();
        nextPurchaseAllowed = false;
    }

    public void startSetup(final OnSetupFinishedListener listener) {
        checkNotDisposed();
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        setupDone = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, final OnInventoryQueryListener listener) {
        checkSetupDone();
        final Inventory inventory;
        synchronized (IabHelper.class) {
            inventory = new Inventory(owned);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInventoryQueryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnPurchaseFinishedListener listener, String extraData) {
        checkSetupDone();
        final IabResult result;
        Purchase purchase = null;
        synchronized (IabHelper.class) {
            if (nextPurchaseAllowed) {
                nextPurchaseAllowed = false;
                purchase = new Purchase(sku, extraData);
                owned.put(sku, purchase);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } else {
                // Without allowNextPurchase every flow fails with
                // BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE and a null purchase, and no screen
                // opens; the imitated helper starts the store's purchase activity and reports
                // through handleActivityResult.
                result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable");
            }
        }
        final Purchase bought = purchase;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(result, bought);
            }
        });
    }

    /** The purchase flow starts no activity here, so no result is this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Does nothing because no operation is tracked as running, so a call is never refused while
     * another is pending, as the imitated helper does.
     */
    public void flagEndAsync() {
    }

    public void dispose() {
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of.");
        }
    }

    private void checkSetupDone() {
        checkNotDisposed();
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up.");
        }
    }
}
