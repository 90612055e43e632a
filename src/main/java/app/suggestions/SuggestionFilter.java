package app.suggestions;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

import androidx.appcompat.widget.SuggestionsAdapter;

public class SuggestionFilter extends Filter {
    public AdapterHost adapter;

    public SuggestionFilter(AdapterHost adapter) {
        this.adapter = adapter;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return ((SuggestionsAdapter) adapter).c((Cursor)resultValue);
    }

    @Override
    public Filter.FilterResults performFiltering(CharSequence constraint) {
        SuggestionsAdapter suggestionsAdapter = (SuggestionsAdapter) adapter;
        String query = constraint == null ? "" : constraint.toString();
        Cursor cursor;
        if (suggestionsAdapter.v.getVisibility() == View.VISIBLE
                && suggestionsAdapter.v.getWindowVisibility() == View.VISIBLE) {
            try {
                cursor = suggestionsAdapter.g(suggestionsAdapter.w, query, 50);
                if (cursor != null) {
                    // Forces the query to run on this background thread
                    cursor.getCount();
                }
            } catch (RuntimeException e) {
                Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", e);
                cursor = null;
            }
        } else {
            cursor = null;
        }

        FilterResults results = new Filter.FilterResults();
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    public void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = ((app.suggestions.CursorAdapterBase)adapter).m;

        if (results.values != null && results.values != oldCursor) {
            ((SuggestionsAdapter) adapter).b((Cursor)results.values);
        }
    }

    public interface AdapterHost {
    }
}
