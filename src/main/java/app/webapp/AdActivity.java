/*
 * Serves as a base activity that passes ad requests to the ad provider held by the shared session.
 * Every call does nothing when no provider is set. The banner methods manage the admob_layout
 * container: showing a banner replaces whatever it holds, and closing one empties it.
 */
package app.webapp;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.syrorex.webapp.R;

import app.ads.AdProvider;
import app.core.AppSession;

public class AdActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void showInitAd(String param) {
        // The provider is read once into a local, so the null check and the call use the same
        // reference.
        final AdProvider adMob = AppSession.instance.adProvider;
        if (adMob != null)
            adMob.showInitAd(param);
    }

    public void showBanner(String param) {
        final AppSession s = AppSession.instance;
        if (s.adProvider!= null) {
            ViewGroup viewGroup = findViewById(R.id.admob_layout);
            if (viewGroup != null) {
                // The container is cleared first so that it holds only the newest banner, not one
                // per call.
                viewGroup.removeAllViews();
                viewGroup.addView(s.adProvider.createBanner(param));
            }
        }
    }

    public void closeBanner() {
        ViewGroup viewGroup = findViewById(R.id.admob_layout);
        viewGroup.removeAllViews();
    }

    public void showRewardAds(String param) {
        final AdProvider adMob = AppSession.instance.adProvider;
        if (adMob != null)
            adMob.showRewardAds(param);
    }

    public void showRewardInterstitial(String param) {
        final AdProvider adMob = AppSession.instance.adProvider;
        if (adMob != null)
            adMob.showRewardInterstitial(param);
    }
}
