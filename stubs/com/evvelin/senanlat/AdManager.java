// Stand-in for the app's ad-network wrapper (the ad SDK is not available): shows no ad.
package com.evvelin.senanlat;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdManager {

    public static void showAd(Activity activity, LinearLayout container) {
        container.setVisibility(View.GONE);
    }

    // No ad is shown, so there is nothing to refresh
    public static void refresh() {
    }
}
