package app.ads;

import android.view.View;

/** The ad service the page's ad calls reach (AdActivity); the parameter is the page's ad setting. */
public interface AdProvider {
    void showInitAd(String param);

    /**
     * Unlike the other calls, this returns a view for the caller to place on screen.
     */
    View createBanner(String param);

    void showRewardAds(String param);

    void showRewardInterstitial(String param);
}
