// Stand-in for the wearable support library's ConfirmationOverlay (not served): a plain success or
// failure sign laid over the activity for a moment.
package android.support.wearable.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ConfirmationOverlay {
    public static final int SUCCESS_ANIMATION = 0;
    public static final int FAILURE_ANIMATION = 1;
    public static final int OPEN_ON_PHONE_ANIMATION = 2;

    /** How long the sign stays, in milliseconds. */
    static final int DURATION_MS = 1000;

    private int type = SUCCESS_ANIMATION;

    public ConfirmationOverlay setType(int type) {
        this.type = type;
        return this;
    }

    public int getType() {
        return type;
    }

    public void showOn(Activity activity) {
        final ViewGroup content = activity.findViewById(android.R.id.content);
        final TextView sign = new TextView(activity);
        sign.setTag(this);
        sign.setGravity(Gravity.CENTER);
        sign.setTextSize(48);
        sign.setTextColor(Color.WHITE);
        // OPEN_ON_PHONE_ANIMATION gets the same check mark as success here; the library plays its
        // own open-on-phone animation.
        sign.setText(type == FAILURE_ANIMATION ? "\u2717" : "\u2713");
        sign.setBackgroundColor(type == FAILURE_ANIMATION ? 0xFFC62828 : 0xFF2E7D32);
        content.addView(sign, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        sign.postDelayed(new Runnable() {
            @Override
            public void run() {
                content.removeView(sign);
            }
        }, DURATION_MS);
    }
}
