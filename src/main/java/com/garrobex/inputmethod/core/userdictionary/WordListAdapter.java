package com.garrobex.inputmethod.core.userdictionary;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garrobex.keyboard.R;
import com.garrobex.util.DiagnosticLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * ArrayAdapter for the word list that hides selected words.
 *
 * @param <T> Type of elements contained in the array.
 */
class WordListAdapter<T> extends ArrayAdapter<T> {

    /**
     * Keeps track of selected words. True in a position means that that particular position is selected.
     */
    private Vector<Boolean> selectedFlags;

    /**
     * The full list of items in the adapter. The selection depends on this single list.
     */
    private List<T> words;

    /**
     * {@link Activity} that this adapter is associated with.
     */
    private final Activity activity;

    /**
     * Constructor.
     *
     * @param activity The activity that the adapter is bound to.
     */
    WordListAdapter(final Activity activity) {
        super(activity, R.layout.user_dictionary_item_no_shortcut);
        this.activity = activity;
        // words and selectedFlags are parallel: index i of each refers to the same item, and a
        // true flag hides it.
        selectedFlags = new Vector<Boolean>();
        words = new Vector<T>();
    }

    /**
     * Sets the words for the adapter.
     *
     * @param words The words to show in the adapter.
     */
    public void setWords(final List words) {
        // Replacing the items also rebuilds words and resets all flags, so nothing stays hidden
        // after a reload.
        clear();
        addAll(words);
        resetSelection();
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the word list from the adapter items and clears the selection.
     */
    public void resetSelection() {
        words.clear();
        selectedFlags.clear();

        // super.getCount is used because the overridden getCount leaves out hidden items.
        for (int i = 0; i < super.getCount(); i++) {
            words.add(getItem(i));
            selectedFlags.add(false);
        }
    }

    /**
     * Marks the given words as selected, which hides them from the list.
     *
     * @param selectedWords Collection of selected words.
     */
    public void markSelected(final List<T> selectedWords) {
        for (final T item : selectedWords) {
            // indexOf hides only the first occurrence of a duplicate word; words not in the list
            // are ignored.
            final int index = words.indexOf(item);
            if (index != -1) {
                selectedFlags.set(index, true);
            }
        }
        notifyDataSetChanged();
        notifyDataSetInvalidated();
    }

    /**
     * Unmarks all selected words so they show again.
     */
    public void clearSelection() {
        for (int i = 0; i < selectedFlags.size(); i++) {
            if (selectedFlags.elementAt(i)) {
                selectedFlags.set(i, false);
            }
        }
        notifyDataSetChanged();
        notifyDataSetInvalidated();
    }

    /**
     * Removes all words that are contained in the specified argument.
     *
     * @param removalWords collection of words to be removed from the adapter.
     */
    public void removeWords(final List<T> removalWords) {
        final List<T> newWords = new ArrayList<>();

        // Adapter items, words and flags are rebuilt together without every occurrence of the
        // removed words, and no word stays hidden.
        clear();
        selectedFlags.clear();

        for (T o : words) {
            if (removalWords.indexOf(o) == -1) {
                add(o);
                newWords.add(o);
                selectedFlags.add(false);
            }
        }

        words = newWords;
    }

    /**
     * Gets the position in the full list for a visible position.
     *
     * @param position The position that we want the list position of.
     * @return the position in the full list.
     */
    private int toListPosition(final int position) {
        // Maps a visible position to a full-list index by skipping hidden entries. With flags
        // [F,T,F,T,F], visible 1 maps to 2 and visible 2 maps to 4.
        if (position < selectedFlags.size()) {
            int selectedCount = countSelectedUpTo(position);
            int offset = 0;
            for (int i = 0; i < selectedCount; i++) {
                offset++;
                // The selected items are not appearing in the list.
                if (selectedFlags.elementAt(offset + position)) {
                    i--;
                }
            }
            return offset + position;
        }
        DiagnosticLog.debug("SingleRowTextArrayAdapter", "Position out of bounds");
        // An out-of-range position is returned unchanged.
        return position;
    }

    /**
     * Counts the selected flags set up to the position.
     *
     * @param position the position on which to count the selected flags.
     * @return the number of true selected flags up to the specified position.
     */
    private int countSelectedUpTo(final int position) {
        int count = 0;
        for (int i = 0; i <= position; i++) {
            if (selectedFlags.elementAt(i)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View row = convertView;
        RowHolder holder;

        int finalPosition = position;
        // With an empty word list the position is used as given.
        if (words.size() > 0) {
            finalPosition = toListPosition(position);
        }

        if (row == null) {
            final LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(R.layout.user_dictionary_item_no_shortcut, parent, false);
            holder = new RowHolder();
            holder.label = (TextView)row.findViewById(R.id.word_sub_item);
            row.setTag(holder);
        } else {
            holder = (RowHolder)row.getTag();
        }

        // getItem takes the full-list index, because adapter items follow the order of words.
        holder.label.setText(getItem(finalPosition).toString());

        return row;
    }

    @Override
    public int getCount() {
        // Counts only visible items, so hidden words leave no gaps in the list.
        if (words.size() > 0) {
            int selectedCount = 0;
            for (final Boolean selected : selectedFlags) {
                if (selected) {
                    selectedCount++;
                }
            }
            return words.size() - selectedCount;
        }
        return super.getCount();
    }

    /**
     * View holder for list items.
     */
    class RowHolder {
        /**
         * The label in the list item.
         */
        TextView label;
    }
}
