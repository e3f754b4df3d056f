package com.lorlero.RuakRuakPikatanmp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad. The screens' ad
 * layout stays empty.
 */
public class AdHelper {

    /**
     * Would load an ad into layout; shows none.
     */
    public static void load(Activity activity, LinearLayout layout) {
    }

    /**
     * Would forget the loaded ads so that the next load fetches new ones; there are none.
     */
    public static void reset() {
    }
}
