/*
 * Shows a row of toolbar buttons, one image per ToolbarItem. Tapping a button passes its item's
 * URL to the WebActivity behind the context. An item without an icon gets the bundled placeholder,
 * and any icon string, whether an android.resource URI or another URL, is loaded by Glide.
 */
package app.ui.lists;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syrorex.webapp.R;

import java.util.List;

import model.ToolbarItem;

public class ToolbarAdapter extends RecyclerView.Adapter {

    public final List<ToolbarItem> items;
    public final Context context;

    public class ToolbarViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;


        public ToolbarViewHolder(View itemView) {
            super(itemView);
            // Makes the whole cell clickable so the listener set on itemView in onBindViewHolder
            // receives taps.
            itemView.setClickable(true);
            image = itemView.findViewById(R.id.bottomtbar_image);
        }

    }

    public ToolbarAdapter(Context context, List<ToolbarItem> items) {
        this.context = context;
        this.items = items;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.bottom_toolbar_list, viewGroup, false);
        return new ToolbarAdapter.ToolbarViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        final ToolbarAdapter.ToolbarViewHolder holder = (ToolbarAdapter.ToolbarViewHolder) viewHolder;
        final ToolbarItem item = items.get(position);

        try {
            if (item.icon == null) {
                // The placeholder is read through a package context for this app's own package.
                // NameNotFoundException, like any failure in this block, is caught below and only
                // printed, and the image keeps whatever it showed before.
                Context otherContext = context.createPackageContext(context.getPackageName(), 0);
                Resources res = otherContext.getResources();
                holder.image.setImageDrawable(res.getDrawable(R.drawable.image_placeholder));
            } else {
                Log.d("toolbar adapter", item.icon);
                // Bundled drawable URIs use Glide's RESOURCE disk cache, which stores the decoded
                // image, while other URLs keep the default strategy.
                if (item.icon.startsWith("android.resource://")) {
                    Glide.with(context)
                            .load(item.icon)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .centerCrop()
                            .into(holder.image);
                } else {
                    Glide.with(context)
                            .load(item.icon)
                            .centerCrop()
                            .into(holder.image);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set outside the try, so a tap still works when the icon failed to load.
        holder.itemView.setOnClickListener(new ToolbarClickListener(this, item));


    }

}
