/*
 * Abstract CursorAdapter base that keeps an item layout id, a drop-down layout id and a
 * LayoutInflater for subclasses to build rows.
 */
package app.suggestions;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;

import androidx.cursoradapter.widget.CursorAdapter;

public abstract class LegacyCursorAdapter extends CursorAdapter {
    public int layoutResId;
    public int dropDownResId;
    public LayoutInflater inflater;

    @Deprecated
    public LegacyCursorAdapter(Context context, int layoutResId, Cursor cursor,
                               boolean autoRequery) {
        super(context, null, autoRequery);
        // Drop-down rows use the same layout as items unless dropDownResId is reassigned.
        this.layoutResId = this.dropDownResId = layoutResId;
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }
}
