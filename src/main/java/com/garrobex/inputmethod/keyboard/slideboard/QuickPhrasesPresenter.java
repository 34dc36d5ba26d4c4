/*
 * Connects the stored quick-phrase settings to a QuickPhrasesView: it builds the phrase list from
 * up to five setting slots, pushes it to the attached view, and on selection commits the text to
 * the IME and logs telemetry. attach comes first, since refresh, detach and onSettingsChanged do
 * nothing while no view is attached; showPhrases fills any given view without attaching it.
 */
package com.garrobex.inputmethod.keyboard.slideboard;

import android.content.Context;

import com.garrobex.inputmethod.core.BlackBerryIME;
import com.garrobex.inputmethod.core.settings.KeyboardSettings;
import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.inputmethod.core.utils.StringUtils;
import com.garrobex.keyboard.R;

import java.util.ArrayList;
import java.util.List;

public class QuickPhrasesPresenter implements QuickPhrasesView.QuickPhrasesListener {

    private QuickPhrasesView view;
    private BlackBerryIME ime;
    private SettingsManager settings;


    public QuickPhrasesPresenter(BlackBerryIME ime, SettingsManager settings) {
        this.ime = ime;
        this.settings = settings;
    }

    public void attach(QuickPhrasesView view) {
        this.view = view;
        this.view.setQuickPhrasesListener(this);
        this.view.setQuickPhrases(loadPhrases(settings.getSettings()));
    }

    public void refresh() {
        if (isAttached()) {
            view.setQuickPhrases(loadPhrases(settings.getSettings()));
        }
    }

    public void detach() {
        if (isAttached()) {
            view.setQuickPhrasesListener(null);
            view = null;
        }
    }

    public boolean isAttached() {
        return view != null;
    }

    @Override
    public void onPhraseSelected(CharSequence phrase, Context context) {
        // The text is committed before the telemetry lookup, so the commit happens whether or not
        // a matching phrase is found.
        ime.onTextCommit(phrase.toString(), 0);
        handlePhraseSelected(phrase, context);
    }

    public void handlePhraseSelected(CharSequence phrase, Context context) {
        List<PhraseAdapter.Phrase> phrases = loadPhrases(settings.getSettings());
        for (PhraseAdapter.Phrase phraseObj : phrases) {
            // Both sides are trimmed, so the trailing space added by addPhrase does not stop a
            // match. Every matching entry is logged, so duplicate phrase texts log once per copy.
            String compString = phraseObj.text.trim();
            String selString = phrase.toString().trim();
            if (compString.equals(selString)) {
                // Phrase does not override equals, so indexOf finds this exact object. The index
                // counts only non-empty slots: if slot 1 is empty and slot 2 holds the phrase, it
                // sits at index 0 and is logged as position 1.
                int i = phrases.indexOf(phraseObj);
                // True when the text equals any of the five default phrase strings, whichever slot
                // it sits in.
                boolean isDefaultPhrase = compString.equals(context.getString(R.string.pref_quick_phrase_1_default)) || compString.equals(context.getString(R.string.pref_quick_phrase_2_default)) || compString.equals(context.getString(R.string.pref_quick_phrase_3_default)) || compString.equals(context.getString(R.string.pref_quick_phrase_4_default)) || compString.equals(context.getString(R.string.pref_quick_phrase_5_default));
                ime.getTelemetry().logQuickPhraseUsed(i + 1, isDefaultPhrase);
            }
        }
    }

    private List<PhraseAdapter.Phrase> loadPhrases(KeyboardSettings settings) {
        List<PhraseAdapter.Phrase> phrases = new ArrayList<>();

        addPhrase(phrases, settings.quickPhrase1);
        addPhrase(phrases, settings.quickPhrase2);
        addPhrase(phrases, settings.quickPhrase3);
        addPhrase(phrases, settings.quickPhrase4);
        addPhrase(phrases, settings.quickPhrase5);

        return phrases;
    }

    private static void addPhrase(List<PhraseAdapter.Phrase> phrases, String text) {
        // Empty slots are skipped, so the list holds zero to five entries in slot order.
        if (StringUtils.isEmpty(text)) {
            return;
        }

        // Each stored phrase gets one trailing space, e.g. On my way becomes On my way followed by
        // a space.
        text += ' ';
        phrases.add(new PhraseAdapter.Phrase(text));
    }

    public void onSettingsChanged(KeyboardSettings settings) {
        // Uses the settings passed in rather than re-reading them from the manager.
        if (view != null)
            view.setQuickPhrases(loadPhrases(settings));
    }

    public void showPhrases(QuickPhrasesView phrasesView) {
        phrasesView.setQuickPhrases(loadPhrases(settings.getSettings()));
    }
}
