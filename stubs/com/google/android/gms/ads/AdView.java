// Stand-in for the Google Mobile Ads SDK's AdView: a plain, empty View (usable in layout XML);
// it loads and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void loadAd(AdRequest request) {
        Log.i("MobileAds", "No ad network: no ad loaded");
    }

    public void destroy() {
    }
}
