// Stand-in for the ad service (an ad network SDK can't be had): shows no ads; a banner is a plain
// labelled view, and each call is written to the log.
package app.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class PlainAdProvider implements AdProvider {
    public final Context context;

    public PlainAdProvider(Context context) {
        this.context = context;
    }

    @Override
    public void showInitAd(String param) {
        Log.i("PlainAdProvider", "showInitAd " + param);
    }

    @Override
    public View createBanner(String param) {
        Log.i("PlainAdProvider", "createBanner " + param);
        TextView banner = new TextView(context);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(Color.DKGRAY);
        banner.setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        return banner;
    }

    @Override
    public void showRewardAds(String param) {
        Log.i("PlainAdProvider", "showRewardAds " + param);
    }

    @Override
    public void showRewardInterstitial(String param) {
        Log.i("PlainAdProvider", "showRewardInterstitial " + param);
    }
}
