// Stand-in for the ad service's banner view: the ad network can't be had here, so the view stays
// empty (no height) and loadAd only takes the request.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This stub ignores the request, whereas the real view fetches and shows an ad.
     */
    public void loadAd(AdRequest request) {
    }
}
