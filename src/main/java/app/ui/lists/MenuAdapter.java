/*
 * Turns a JSON menu tree into a flat list of MenuItem rows and displays it. Rows that head a
 * submenu use a title layout, and all others use a tappable item layout. parseMenu walks the array
 * depth first, appending each entry and then its children to the shared items list, and gives
 * every item a view type and a resolved icon URL. getItemViewType passes that type to
 * onCreateViewHolder, which picks the layout. onBindViewHolder loads icons with Glide and, for
 * item rows only, sends taps to the WebActivity behind the context.
 */
package app.ui.lists;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syrorex.webapp.R;
import com.syrorex.webapp.activity.WebActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.MenuItem;

public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Filled in place by parseMenu, which does not notify the adapter, so the RecyclerView learns
     * of new rows only when it is notified elsewhere.
     */
    public final List<MenuItem> items;
    public final Context context;

    @Override
    public int getItemViewType(int position) {
        MenuItem item = this.items.get(position);
        return item.type;
    }

    public class MenuItemViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public LinearLayout itemLayout;
        public ImageView icon;

        public MenuItemViewHolder(View itemView) {

            super(itemView);
            icon = itemView.findViewById(R.id.recyc_menu_icon);
            title = itemView.findViewById(R.id.recyc_menu_text);
            // menu_page_home is the row container that receives the click listener in
            // onBindViewHolder.
            itemLayout = itemView.findViewById(R.id.menu_page_home);
        }
    }

    public class MenuTitleViewHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public ImageView icon;

        public MenuTitleViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.LinkMenuIcon);
            name = itemView.findViewById(R.id.LinkMenuName);

        }
    }


    /**
     * Recursive: each entry is added before its childList, giving a pre-order list. For
     * [{menuName:A, childList:[{menuName:B}]}, {menuName:C}] the items become A (type 0), B (type
     * 1), C (type 1). Missing keys leave fields null, but an array element that is not an object
     * makes the cast below throw ClassCastException.
     */
    public void parseMenu(JSONArray linkArray) throws JSONException {


        for (int i = 0; i < linkArray.length(); i++) {
            JSONObject menuItem = (JSONObject) linkArray.get(i);

            String menuTitle = null;

            if (menuItem.has("menuName")) {
                menuTitle = menuItem.getString("menuName");
            }

            String menuActionTypeCode = null;

            if (menuItem.has("menuActionTypeCode")) {
                menuActionTypeCode = menuItem.getString("menuActionTypeCode");
            }

            String linkUrl = null;

            if (menuItem.has("linkUrl")) {
                linkUrl = menuItem.getString("linkUrl");
            }

            String linkMetaString = null;

            if (menuItem.has("linkMeta")) {
                linkMetaString = menuItem.getString("linkMeta");
            }

            // linkMeta is a JSON string inside the entry, not a nested object. Any exception while
            // parsing it leaves linkMeta null, and the item then gets no icon.
            JSONObject linkMeta = null;
            try {
                linkMeta = new JSONObject(linkMetaString);
            } catch (Exception e) {
            }

            String iconUrl = null;
            String iconType = null;

            if (linkMeta != null && linkMeta.has("icon-type")) {
                iconType = linkMeta.getString("icon-type");


                // Only two icon types are read: font-icon takes its value from icon-css, and
                // file-url takes it from icon-url. Any other icon-type, or a missing value key,
                // leaves iconUrl null.
                if ("font-icon".equals(iconType)) {
                    iconType = "icon-css";
                    if (!linkMeta.has(iconType)) {
                        iconUrl = null;
                    } else {
                        iconUrl = linkMeta.getString(iconType);
                    }
                } else if ("file-url".equals(iconType)) {

                    iconType = "icon-url";
                    if (!linkMeta.has(iconType)) {
                        iconUrl = null;
                    } else {
                        iconUrl = linkMeta.getString(iconType);
                    }
                }

                String myPackageName = context.getPackageName();
                // a non-http icon names a bundled drawable; turn it into a resource URI
                if (iconUrl != null && !iconUrl.startsWith("http://") && !iconUrl.startsWith("https://")) {
                    try {
                        // A context for this app's own package, used only to look the name up
                        // among its drawables. On NameNotFoundException the trace is printed and
                        // iconUrl stays the raw name.
                        Context otherContext = context.createPackageContext(context.getPackageName(), 0);
                        int resId = otherContext.getResources().getIdentifier(iconUrl, "drawable", context.getPackageName());
                        iconUrl = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + myPackageName + '/' + resId).toString();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

            }


            JSONArray childArray = null;

            if (menuItem.has("childList")) {
                childArray = menuItem.getJSONArray("childList");
            }

            MenuItem item = new MenuItem();
            item.title = menuTitle;
            item.url = linkUrl;

            // A non-empty childList makes the entry a heading (type 0) whatever its code, and so
            // does the code MENU. APP_PAGE, LINK and any other or missing code all give type 1.
            if ((childArray != null && childArray.length() > 0) || "MENU".equals(menuActionTypeCode)) {
                item.type = 0;
            } else if ("APP_PAGE".equals(menuActionTypeCode)) {
                item.type = 1;
            } else if ("LINK".equals(menuActionTypeCode)) {
                item.type = 1;
            } else {
                item.type = 1;
            }

            item.iconUrl = iconUrl;

            items.add(item);

            if (childArray != null && childArray.length() > 0) {
                parseMenu(childArray);
            }
        }
    }

    public MenuAdapter(Context context, List<MenuItem> items) {
        this.context = context;
        this.items = items;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View view = null;
        LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Type 0 gets menu_title; 1 and any unexpected value fall back to menu_items, so an
        // unknown type still renders as a plain item.
        if (viewType == 0) {
            view = inflater.inflate(R.layout.menu_title, viewGroup, false);
            return new MenuAdapter.MenuTitleViewHolder(view);
        } else if (viewType == 1) {
            view = inflater.inflate(R.layout.menu_items, viewGroup, false);
            return new MenuAdapter.MenuItemViewHolder(view);
        } else {
            view = inflater.inflate(R.layout.menu_items, viewGroup, false);
            return new MenuAdapter.MenuItemViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {


        final MenuItem item = items.get(position);

        // The holder class decides the branch, and it matches the position's type because
        // onCreateViewHolder built the holder from that type.
        if (viewHolder instanceof MenuAdapter.MenuTitleViewHolder) {
            MenuAdapter.MenuTitleViewHolder menuViewHolder = (MenuAdapter.MenuTitleViewHolder) viewHolder;
            menuViewHolder.name.setText(item.title);
            if (item.iconUrl != null) {

                Log.d("menu adapter", item.iconUrl);
                menuViewHolder.icon.setVisibility(View.VISIBLE);

                // Bundled drawable URIs built by parseMenu use Glide's RESOURCE disk cache, which
                // stores the decoded image. Remote URLs keep Glide's default strategy.
                if (item.iconUrl.startsWith("android.resource://")) {
                    Glide.with(context)
                            .load(item.iconUrl)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .centerCrop()
                            .into(menuViewHolder.icon);
                } else {
                    Glide.with(context)
                            .load(item.iconUrl)
                            .centerCrop()
                            .into(menuViewHolder.icon);
                }
            } else {
                // Rows are recycled: hidden here, shown again in the branch above.
                menuViewHolder.icon.setVisibility(View.GONE);
            }

        } else if (viewHolder instanceof MenuAdapter.MenuItemViewHolder) {
            MenuAdapter.MenuItemViewHolder menuViewHolder = (MenuAdapter.MenuItemViewHolder) viewHolder;
            menuViewHolder.title.setText(item.title);

            if (item.iconUrl != null) {
                Log.d("menu adapter", item.iconUrl);
                menuViewHolder.icon.setVisibility(View.VISIBLE);
                if (item.iconUrl.startsWith("android.resource://")) {

                    Glide.with(context)
                            .load(item.iconUrl)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .centerCrop()
                            .into(menuViewHolder.icon);
                } else {
                    Glide.with(context)
                            .load(item.iconUrl)
                            .centerCrop()
                            .into(menuViewHolder.icon);
                }
            } else {
                menuViewHolder.icon.setVisibility(View.GONE);
            }

            // Only item rows are tappable, and headings get no listener. The cast requires the
            // context to be a WebActivity, and a null url is passed on unchanged.
            menuViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String urlOfMenu = item.url;
                    ((WebActivity) context).HandleIntent(urlOfMenu);
                }
            });
        }
    }

}
