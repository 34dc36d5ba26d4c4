/*
 * Feeds a list of quick phrases into a RecyclerView, one row per Phrase, and reports taps on a row
 * to a single PhraseClickListener. The list is held by reference and read on every count, type and
 * bind call, so setPhrases changes what later calls see. Binding sets the row text, sizes the
 * first row apart from the rest, and attaches a click handler that reads the holder's current
 * phrase.
 */
package com.garrobex.inputmethod.keyboard.slideboard;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.keyboard.R;

import java.util.List;

public class PhraseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read directly by position in every adapter callback, so positions must stay within its size.
     */
    private List<Phrase> phrases;
    private PhraseClickListener phraseClickListener;

    PhraseAdapter(List<Phrase> phrases) {
        this.phrases = phrases;
    }

    /**
     * Swaps the reference only; rows already on screen keep their bound content until the
     * RecyclerView rebinds them.
     */
    void setPhrases(List<Phrase> phrases) {
        this.phrases = phrases;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Phrase.PHRASE is the only view type a Phrase ever gets, so every row takes this branch.
        if (viewType == Phrase.PHRASE) {
            return new PhraseViewHolder(inflater.inflate(R.layout.quick_phrase_list_item, parent, false));
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (phrases.get(position).viewType == Phrase.PHRASE)
            bindPhrase((PhraseViewHolder) holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        return phrases.get(position).viewType;
    }

    @Override
    public int getItemCount() {
        return phrases.size();
    }

    private void bindPhrase(final PhraseViewHolder holder, int position) {
        holder.phrase = phrases.get(position);
        // toString returns the stored text unchanged, including any trailing characters the caller
        // put in it.
        holder.phraseText.setText(holder.phrase.toString());

        // The first phrase gets its own height and top padding.
        ViewGroup.LayoutParams params = holder.phraseContainer.getLayoutParams();
        // Rows are recycled, so both branches set height and padding; otherwise a holder that once
        // showed row 0 would keep its larger values further down the list.
        if (position == 0) {
            params.height = holder.phraseContainer.getResources().getDimensionPixelSize(R.dimen.quick_phrase_list_item_height_first_item);

            int paddingTop = holder.phraseContainer.getResources().getDimensionPixelSize(R.dimen.quick_phrase_list_item_top_padding_first_item);
            holder.phraseText.setPadding(0, paddingTop, 0, 0);
        } else {
            params.height = holder.phraseContainer.getResources().getDimensionPixelSize(R.dimen.quick_phrase_list_item_height_normal_item);

            int paddingTop = holder.phraseContainer.getResources().getDimensionPixelSize(R.dimen.quick_phrase_list_item_top_padding_normal_item);
            holder.phraseText.setPadding(0, paddingTop, 0, 0);
        }

        // Reassigning the params makes the container apply the changed height.
        holder.phraseContainer.setLayoutParams(params);

        bindClickListener(holder);
    }

    /**
     * The handler reads holder.phrase when clicked rather than capturing it now, so a recycled
     * holder reports the phrase it was last bound to. The listener field is also read at click
     * time, so it can be set after binding but must be set before any tap.
     */
    private void bindClickListener(final PhraseViewHolder holder) {
        holder.phraseContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phraseClickListener.onPhraseClick(holder.phrase);
            }
        });
    }

    public void setPhraseClickListener(PhraseClickListener phraseClickListener) {
        this.phraseClickListener = phraseClickListener;
    }

    /**
     * Item model; its only constructor fixes viewType to PHRASE.
     */
    public static class Phrase {
        static final int PHRASE = 0;

        final String text;
        final int viewType;

        Phrase(String textString) {
            text = textString;
            viewType = PHRASE;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Caches the row's text and container views, looked up once by id, plus the phrase last bound
     * to it.
     */
    private static class PhraseViewHolder extends RecyclerView.ViewHolder {
        final TextView phraseText;
        final RelativeLayout phraseContainer;
        Phrase phrase;

        PhraseViewHolder(View itemView) {
            super(itemView);

            phraseText = (TextView) itemView.findViewById(R.id.quick_phrase_text);
            phraseContainer = (RelativeLayout) itemView.findViewById(R.id.quick_phrase_text_container);
        }
    }

    interface PhraseClickListener {
        void onPhraseClick(Phrase phrase);
    }

}
