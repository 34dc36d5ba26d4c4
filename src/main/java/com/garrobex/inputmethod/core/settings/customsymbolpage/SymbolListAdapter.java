/*
 * Feeds a grid with one centered text cell per symbol and marks as selected the cell whose text
 * equals a stored selection. Cells are recycled through a tag that holds the text view, and the
 * selection is checked again on every bind, so callers change it with setSelectedText and then
 * call notifyDataSetChanged.
 */
package com.garrobex.inputmethod.core.settings.customsymbolpage;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garrobex.keyboard.R;

import java.util.List;

/**
 * Adapter that shows symbols in a grid and marks the selected one.
 *
 * @param <T> the item type
 */
public class SymbolListAdapter<T> extends ArrayAdapter<T> {

    static class ViewHolder {
        TextView text;
    }

    private Context context;

    /**
     * This is the same list that was handed to ArrayAdapter, and getView reads it directly, so
     * changes the owner makes to that list show after notifyDataSetChanged.
     */
    private List<T> symbols;

    public SymbolListAdapter(Context context, int textViewResourceId, List<T> symbols) {
        super(context, textViewResourceId, symbols);
        this.context = context;
        this.symbols = symbols;
    }

    private CharSequence selectedText = null;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.customize_symbol_layout_symbol_view_holder, null);

            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.symbol_list_text_view);

            // set new
            holder.text.setBackground(getContext().getResources().getDrawable(R.drawable.customize_symbol_layout_symbol_background, null));
            holder.text.setGravity(Gravity.CENTER);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        T symbol = symbols.get(position);
        if (symbol != null) {
            holder.text.setText((CharSequence)symbol);
        }
        // The comparison uses the text just bound, so a recycled cell that was selected for
        // another symbol loses the mark; a null selection clears every cell.
        if (selectedText != null && selectedText.equals(holder.text.getText())) {
            holder.text.setSelected(true);
        } else {
            holder.text.setSelected(false);
        }

        return convertView;
    }

    public void setSelectedText(CharSequence selectedText) {
        this.selectedText = selectedText;
    }
}
