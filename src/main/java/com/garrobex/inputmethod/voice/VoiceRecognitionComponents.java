/*
 * Ties together the VoiceInputView panel, Android's SpeechRecognizer and the IME's current input
 * connection. attachView connects the panel, show and hide toggle it and tell the Listener, and
 * onMicClick toggles listening. The recogniser is created on the first mic tap, reused after that
 * and destroyed only by release. The listening flag and the panel's mode change together through
 * setMode and finishListening, which every stop path goes through: cancel, result, error and hide.
 * Recognised text arrives in onResults and is committed to the field, and the other
 * RecognitionListener callbacks are ignored.
 */
package com.garrobex.inputmethod.voice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;

import com.garrobex.inputmethod.core.CoreSession;
import com.garrobex.inputmethod.core.settings.SettingsActivity;
import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.inputmethod.core.settings.VoiceInputSettingsFragment;
import com.garrobex.inputmethod.keyboard.inputboard.InputBoardItem;
import com.garrobex.inputmethod.keyboard.inputboard.VoiceInputView;
import com.garrobex.keyboard.R;

import java.util.List;

/**
 * The input board's voice item (bar key -27): shows the voice panel, runs the system speech
 * recogniser in the language that the voice settings choose and commits what it recognises.
 */
public class VoiceRecognitionComponents implements InputBoardItem, VoiceInputView.VoiceListener,
        RecognitionListener {

    /** The outside activity that manages the languages of offline speech recognition. */
    public static final ComponentName OFFLINE_MANAGEMENT_COMPONENT = new ComponentName(
            "com.google.android.googlequicksearchbox",
            "com.google.android.voicesearch.greco3.languagepack.InstallActivity");

    /** Told when the voice panel replaces the keyboard and when it goes away. */
    public interface Listener {
        void onPaletteShown();

        void onPaletteHidden();
    }

    private final InputMethodService ime;
    private final Listener listener;
    private VoiceInputView view;
    private SpeechRecognizer recognizer;
    /**
     * True from startListening until a result, an error or a cancel. It decides whether a mic tap
     * starts or stops recognition.
     */
    private boolean listening;

    public VoiceRecognitionComponents(InputMethodService ime, Listener listener) {
        this.ime = ime;
        this.listener = listener;
    }

    /** Finds the voice panel in the input view. */
    public void attachView(View inputView) {
        // Detaches the old panel first, so a replaced input view no longer calls back here.
        if (view != null) {
            view.setListener(null);
        }
        // A layout without the panel leaves view null, and every method then skips the panel.
        view = (VoiceInputView) inputView.findViewById(R.id.voice_input_view);
        if (view != null) {
            view.setListener(this);
        }
    }

    @Override
    public int getKeyCode() {
        return -27;
    }

    /** Active while voice input is switched on and the device has a recogniser. */
    @Override
    public boolean isActive() {
        // Both conditions are checked on every call, so changing the setting takes effect at once.
        return SettingsManager.isVoiceInputEnabled(prefs())
                && SpeechRecognizer.isRecognitionAvailable(ime);
    }

    @Override
    public boolean isShown() {
        return view != null && view.isShowing();
    }

    @Override
    public void show() {
        if (view != null && !view.isShowing()) {
            view.show();
            // A freshly shown panel starts in NONE mode with 0.
            view.setMode(VoiceInput.Mode.NONE, 0);
            listener.onPaletteShown();
        }
    }

    @Override
    public void hide() {
        // Recognition is stopped first, even when the panel is already hidden.
        stopListening();
        if (view != null && view.isShowing()) {
            view.hide();
            listener.onPaletteHidden();
        }
    }

    @Override
    public void refresh() {
        if (isShown()) {
            view.requestLayout();
        }
    }

    public void release() {
        hide();
        // hide runs first, so any recognition in progress is cancelled before the recogniser is
        // destroyed.
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
        if (view != null) {
            view.setListener(null);
            view = null;
        }
    }

    @Override
    public void onMicClick() {
        // A tap while listening cancels rather than starting again.
        if (listening) {
            stopListening();
            return;
        }
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(ime);
            // Results and errors come back to this object's onResults and onError.
            recognizer.setRecognitionListener(this);
        }
        final SharedPreferences prefs = prefs();
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, ime.getPackageName())
                .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE,
                        SettingsManager.readVoiceInputPreferOffline(prefs));
        // Either the keyboard's current language or the one picked in voice settings. A tag such
        // as en_US is sent as en-US, and with no language no EXTRA_LANGUAGE is added.
        final String language = SettingsManager.readVoiceInputUseInputLanguage(prefs)
                ? CoreSession.getInstance().getCurrentLanguage()
                : prefs.getString("voice_input_language_list", null);
        if (language != null && !language.isEmpty()) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language.replace('_', '-'));
        }
        // Set before startListening, so an error reported afterwards finds the state that it
        // resets.
        listening = true;
        setMode(VoiceInput.Mode.DICTATION);
        recognizer.startListening(intent);
    }

    @Override
    public void onDeleteClick() {
        // Sends a down and an up of DEL to the field, as a hardware backspace would.
        ime.sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
    }

    @Override
    public void onSettingsClick() {
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service's context.
        final Intent intent = new Intent(ime, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                        VoiceInputSettingsFragment.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ime.startActivity(intent);
    }

    @Override
    public void onResults(Bundle results) {
        // State is reset before anything is committed, so the panel returns to idle even when no
        // text arrives.
        finishListening();
        final List<String> texts = results == null ? null
                : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        final InputConnection connection = ime.getCurrentInputConnection();
        // Only the first hypothesis is committed. An empty list, or no field, commits nothing.
        if (texts != null && !texts.isEmpty() && connection != null) {
            // A space parts the text from a word before the cursor.
            final CharSequence before = connection.getTextBeforeCursor(1, 0);
            // The start of the field, or whitespace before the cursor, needs no space. After
            // "hello", the result "world" is committed as " world".
            final boolean spaced = TextUtils.isEmpty(before) || Character.isWhitespace(before.charAt(0));
            connection.commitText(spaced ? texts.get(0) : " " + texts.get(0), 1);
        }
    }

    @Override
    public void onError(int error) {
        // Any error code simply ends listening, and nothing is shown.
        finishListening();
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    private void stopListening() {
        if (listening && recognizer != null) {
            // cancel is sent only to a recognition in progress. finishListening resets the flag
            // and the mode either way.
            recognizer.cancel();
        }
        finishListening();
    }

    private void finishListening() {
        listening = false;
        setMode(VoiceInput.Mode.NONE);
    }

    private void setMode(VoiceInput.Mode mode) {
        if (view != null) {
            view.setMode(mode, mode == VoiceInput.Mode.NONE ? 0 : 1);
        }
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(ime);
    }
}
