package app.ui.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.syrorex.webapp.R;

import java.util.List;

import model.BookmarkItem;

/**
 * Raw adapter type, so onCreateViewHolder returns the base holder type and onBindViewHolder casts
 * it back to BookmarkViewHolder.
 */
public class BookmarkAdapter extends RecyclerView.Adapter {

    /**
     * The caller's list, not a copy; changes to it appear only after the RecyclerView is notified.
     */
    public final List<BookmarkItem> items;
    public final Context context;

    public BookmarkAdapter(Context context, List<BookmarkItem> items) {
        this.context = context;
        this.items = items;
    }

    public class BookmarkViewHolder extends RecyclerView.ViewHolder {
        public ImageView image, deleteImage;

        public TextView title;

        public TextView link;

        public BookmarkViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.bookmark_image);
            // bookmark_image2 is the row's delete icon.
            deleteImage = itemView.findViewById(R.id.bookmark_image2);
            title = itemView.findViewById(R.id.bookmark_title);
            link = itemView.findViewById(R.id.bookmark_link);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.bookmark_items, parent, false);
        return new BookmarkAdapter.BookmarkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BookmarkAdapter.BookmarkViewHolder viewHolder = (BookmarkAdapter.BookmarkViewHolder) holder;

        final BookmarkItem item = items.get(position);

        viewHolder.title.setText(item.title);

        viewHolder.link.setText(item.link);

        // A Bitmap request instead of the default Drawable load so the favicon decodes as a bitmap.
        Glide.with(context).asBitmap().load("https://"+item.image)
                .placeholder(R.drawable.image_placeholder).centerCrop()
                .into(viewHolder.image);

        // Listeners are replaced on every bind, so a recycled row never acts on the item it showed
        // before.
        viewHolder.title.setOnLongClickListener(new BookmarkLongClickListener(this, item));

        viewHolder.deleteImage.setOnClickListener(new BookmarkClickListener(this, item));

        viewHolder.link.setOnClickListener(new BookmarkOpenClickListener(this, item));

        viewHolder.title.setOnClickListener(new BookmarkTitleClickListener(this, item));




    }
}
