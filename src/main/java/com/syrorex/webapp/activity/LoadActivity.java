/*
 * Forwards every launch to Splash with the incoming intent's data, then finishes itself. For an
 * ACTION_VIEW launch, the url query parameter becomes AppConfig.launchUrl when it is non-empty and
 * AppConfig.isOwnPage accepts it. This happens before Splash is started.
 */
package com.syrorex.webapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.core.AppConfig;

public class LoadActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, Splash.class);
        intent.setData(getIntent().getData());
        Intent appLinkIntent = getIntent();
        if(Intent.ACTION_VIEW.equals(appLinkIntent.getAction())) {
            Uri appLinkData = appLinkIntent.getData();
            String url = appLinkData.getQueryParameter("url");
            // only a page of the app's own site opens from outside
            if (url != null && "".equals(url) == false && AppConfig.isOwnPage(url)) {
                AppConfig.launchUrl = url;
            }
        }

        startActivity(intent);
        finish();

    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
