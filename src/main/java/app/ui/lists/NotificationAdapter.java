/*
 * Shows notifications as rows with a title, content, date and optional image, plus two buttons
 * that appear only when the item has a URL. Each bind attaches three listener objects, each
 * holding this adapter and the row's NotificationItem: one for a tap on the row, one for the share
 * button and one for the more button. The row and more-button listeners use the adapter's context
 * to broadcast the URL, finish the activity and report the notification to the server.
 */
package app.ui.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.syrorex.webapp.R;

import java.util.List;

import model.NotificationItem;

public class NotificationAdapter extends RecyclerView.Adapter {

    public final List<NotificationItem> items;
    public final Context context;

    public NotificationAdapter(Context context, List<NotificationItem> items) {
        this.context = context;
        this.items = items;
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public LinearLayout layout;


        public TextView title;

        public TextView content;

        public TextView date;

        /**
         * notify_sseemore is the more button; its listener opens the notification's URL.
         */
        public Button moreButton;

        public Button shareButton;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.info_img);
            title = itemView.findViewById(R.id.notification_title);
            moreButton = itemView.findViewById(R.id.notify_sseemore);
            shareButton = itemView.findViewById(R.id.notify_share);
            date = itemView.findViewById(R.id.notif_date);
            content = itemView.findViewById(R.id.notification_content);
            layout = itemView.findViewById(R.id.notification_layout);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.notification_items, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder builds only NotificationViewHolder.
        NotificationViewHolder viewHolder = (NotificationAdapter.NotificationViewHolder) holder;

        final NotificationItem item = items.get(position);
        viewHolder.title.setText(item.title);


        viewHolder.content.setText(item.content);

        viewHolder.date.setText(item.date);

        // Only null hides the image. Any other value, including an empty string, goes to Glide,
        // with the placeholder shown until the image loads.
        if (item.imageUrl != null) {

            Glide.with(context)
                    .load(item.imageUrl)
                    .placeholder(R.drawable.image_placeholder)
                    .centerCrop()
                    .into(viewHolder.image);
            viewHolder.image.setVisibility(View.VISIBLE);
        } else {
            viewHolder.image.setVisibility(View.GONE);
        }

        String url = item.url;

        // The buttons show only with a URL; set both ways since recycled rows may have hidden them.
        if (url == null || "".equals(url)) {
            viewHolder.moreButton.setVisibility(View.GONE);
            viewHolder.shareButton.setVisibility(View.GONE);
        } else {
            viewHolder.moreButton.setVisibility(View.VISIBLE);
            viewHolder.shareButton.setVisibility(View.VISIBLE);
        }

        // A row tap with no URL does not navigate, but it still reports an unacknowledged
        // notification.
        viewHolder.layout.setOnClickListener(new NotificationItemClickListener(this, item));

        viewHolder.shareButton.setOnClickListener(new NotificationShareClickListener(this, item));

        viewHolder.moreButton.setOnClickListener(new NotificationActionClickListener(this, item));
    }
}
