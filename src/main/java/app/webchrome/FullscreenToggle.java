/*
 * Switches the host activity's window between an immersive state and its normal one when the
 * fullscreen callback fires. Entering sets keep-screen-on and hides the navigation bar in sticky
 * immersive mode; leaving clears the flag and restores visible system UI.
 */
package app.webchrome;

import android.view.View;
import android.view.WindowManager;

public class FullscreenToggle implements SwingChromeClient.FullscreenListener {
    public final WebContainerLayout container;

    @Override
    public void setFullscreen(boolean status) {
        if (status) {
            WindowManager.LayoutParams attrs = container.activity.getWindow().getAttributes();
            // OR-ing keeps the window's other flags intact, and setAttributes is needed because
            // changing the copy alone has no effect.
            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            container.activity.getWindow().setAttributes(attrs);
            container.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            WindowManager.LayoutParams attrs = container.activity.getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            container.activity.getWindow().setAttributes(attrs);
            container.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    public FullscreenToggle(WebContainerLayout container) {
        this.container = container;
    }
}
