package com.fenvetor.radioadultcontemporary;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app. It takes the screens' calls and
 * shows no ad: the ad space stays empty and takes no room.
 */
final class AdManager {
    private AdManager() {
    }

    /** Would load a content ad into the layout; hides the empty layout instead. */
    static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    /** Would refresh the ads when a screen comes back; there are none. */
    static void refresh() {
    }
}
