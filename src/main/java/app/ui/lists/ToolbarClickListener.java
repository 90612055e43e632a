/*
 * Sends a toolbar button's URL, which may be null, straight to HandleIntent. The cast requires the
 * adapter's context to be a WebActivity.
 */
package app.ui.lists;

import android.view.View;

import com.syrorex.webapp.activity.WebActivity;

import model.ToolbarItem;

public class ToolbarClickListener implements View.OnClickListener {

    public final ToolbarAdapter adapter;
    public final ToolbarItem item;

    public ToolbarClickListener(ToolbarAdapter adapter, ToolbarItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {

        String urlOfToolbar = item.url;

        ((WebActivity) this.adapter.context).HandleIntent(urlOfToolbar);

    }




}
