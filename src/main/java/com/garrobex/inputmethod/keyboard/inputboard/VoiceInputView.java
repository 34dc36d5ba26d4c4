/*
 * Voice input panel sized like the keyboard, with mic, delete and settings buttons whose clicks go
 * to a VoiceListener. setMode shows the voice state: when a mode is given and the lowest bit of
 * icState is set, that mode's button gets its active image and animated background, and the other
 * mapped buttons and delete fade to 30% alpha. Mode NONE restores them. Buttons are found and the
 * mode-to-button and image maps are built in onFinishInflate, so setMode needs inflation done, and
 * setListener must run before any click.
 */
package com.garrobex.inputmethod.keyboard.inputboard;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.garrobex.inputmethod.core.utils.DisplayUtils;
import com.garrobex.inputmethod.keyboard.Keyboard2;
import com.garrobex.inputmethod.keyboard.KeyboardController;
import com.garrobex.inputmethod.voice.VoiceInput;
import com.garrobex.keyboard.R;

import java.util.HashMap;
import java.util.Map;

public class VoiceInputView extends RelativeLayout {

    /**
     * Same object as getContext(), kept for string and resource lookups.
     */
    private final Context context;
    private VoiceListener listener;
    private ImageButton voiceButton,deleteButton,settingsButton;
    /**
     * Built in initButtonMaps; each map holds only the voice button, so the loops in
     * deactivateOthers and animateOtherButtons visit that one button.
     */
    private Map<ImageButton, Integer> activeImages;
    private Map<ImageButton, Integer> inactiveImages;
    private Map<VoiceInput.Mode, ImageButton> buttonsByMode;
    /**
     * True for 350 ms after an accepted mic click; clicks inside that window are dropped.
     */
    private boolean clickDebounced;
    private Handler handler = new Handler();

    private final KeyboardController keyboardInstance;
    private final int defaultHeight;

    public VoiceInputView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // The panel starts hidden until show is called.
        hide();
        keyboardInstance = KeyboardController.getInstance();
        this.context = getContext();
        defaultHeight = DisplayUtils.getKeyboardHeight(this.context.getResources());
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        voiceButton = (ImageButton) findViewById(R.id.voice_input_btn);
        voiceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (!clickDebounced) {
                    // The listener is used without a null check, so setListener must run before
                    // any click.
                    listener.onMicClick();
                    startClickDebounce();
                }
            }
        });
        deleteButton = (ImageButton) findViewById(R.id.voice_input_delete_btn);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onDeleteClick();
            }
        });
        settingsButton = (ImageButton) findViewById(R.id.voice_input_settings_btn);
        settingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onSettingsClick();
            }
        });

        // The maps are built after the buttons are found because they store the button references.
        initButtonMaps();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Width is the keyboard width plus horizontal padding; the height gets vertical padding
        // the same way below.
        int width = DisplayUtils.getKeyboardWidth(context.getResources()) + getPaddingLeft() + getPaddingRight();
        int height = defaultHeight;
        final Keyboard2 alternateKeyboard = keyboardInstance.getAlternateKeyboard();
        // A non-zero layoutHeight from the alternate keyboard replaces the default height.
        if (alternateKeyboard != null && alternateKeyboard.layoutHeight != 0) {
            height = alternateKeyboard.layoutHeight;
        }
        setMeasuredDimension(width,
                getPaddingTop() + height + getPaddingBottom());
        // Children are measured against EXACTLY specs matching the size just set.
        final int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        final int heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        super.onMeasure(widthSpec, heightSpec);
    }

    // Ignores further mic clicks for a short time
    private void startClickDebounce() {
        clickDebounced = true;
        // A dropped click schedules nothing, so the window is not extended: clicks at 0, 200 and
        // 360 ms are accepted, dropped and accepted.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clickDebounced = false;
            }
        }, 350);
    }

    public void setListener(final VoiceListener listener) {
        this.listener = listener;
    }

    public void setMode(final VoiceInput.Mode mode, final int icState) {
        // NONE resets every mapped button to its inactive look, restores full alpha, re-enables
        // delete and sets the "microphone on" description.
        if (mode == VoiceInput.Mode.NONE) {
            deactivateOthers(null);
            animateOtherButtons(null, false);
            setContentDescriptionMicOnOff(true);
        } else {
            // Other modes act only when the lowest bit of icState is set; otherwise nothing
            // changes. A mode missing from buttonsByMode yields a null button, which
            // updateButtonImage skips while deactivateOthers(null) makes every mapped button
            // inactive.
            if ((icState & 1) != 0) {
                final ImageButton button = buttonsByMode.get(mode);
                deactivateOthers(button);
                updateButtonImage(button, true);
                animateOtherButtons(button, true);
                voiceButton.setContentDescription(context.getString(R.string.spoken_voice_input_microphone_on));
                setContentDescriptionMicOnOff(false);
            }
        }
    }

    private void setContentDescriptionMicOnOff(final boolean isMicOn) {
        if (isMicOn)
            voiceButton.setContentDescription(context.getString(R.string.spoken_voice_input_microphone_on));
        else
            voiceButton.setContentDescription(context.getString(R.string.spoken_voice_input_microphone_off));
    }

    private void updateButtonImage(final ImageButton button, final boolean active) {
        if (button != null) {
            // Image ids come from the maps keyed by button; the animation background is set first
            // and then cast, which needs that resource to inflate to an AnimationDrawable.
            button.setImageResource(active ? activeImages.get(button) : inactiveImages.get(button));
            button.setBackgroundResource(R.drawable.ic_voice_input_btn_animation);
            final AnimationDrawable frameAnimation =
                    (AnimationDrawable) button.getBackground();
            // Only the active voice button keeps the running frame animation; in every other case
            // the animation stops and the static inactive background replaces it.
            if (button == voiceButton && active)
                frameAnimation.start();
            else {
                frameAnimation.stop();
                button.setBackgroundResource(R.drawable.ic_voice_input_btn_inactive_100dp);
            }
        }
    }

    private void deactivateOthers(final ImageButton except) {
        for (final ImageButton button : buttonsByMode.values()) {
            // Buttons are compared by reference, so passing null excludes none.
            if (button != except) {
                updateButtonImage(button, false);
            }
        }
    }

    private void animateOtherButtons(final ImageButton except, final boolean animateOut) {
        for (final ImageButton button : buttonsByMode.values()) {
            if (button != except && button != null) {
                // Faded buttons go to 30% alpha and restored ones to full alpha over 100 ms.
                button.animate().alpha(animateOut ? 0.3f : 1f).setDuration(100);
            }
        }
        // Delete fades and is disabled along with the others; settings is never changed here.
        deleteButton.animate().alpha(animateOut ? 0.3f : 1f).setDuration(100);
        deleteButton.setEnabled(!animateOut);
    }

    private void initButtonMaps() {
        // Anonymous HashMap subclasses filled in initializer blocks; they read voiceButton when
        // built, so this must follow its lookup.
        buttonsByMode = new HashMap<VoiceInput.Mode, ImageButton>() {
            {
                put(VoiceInput.Mode.DICTATION, voiceButton);
            }
        };
        activeImages = new HashMap<ImageButton, Integer>() {
            {
                put(voiceButton, R.drawable.ic_voice_input_btn_active_state1_100dp);
            }
        };
        inactiveImages = new HashMap<ImageButton, Integer>() {
            {
                put(voiceButton, R.drawable.ic_voice_input_btn_inactive_100dp);
            }
        };
    }

    public interface VoiceListener {
        void onMicClick();

        void onDeleteClick();

        void onSettingsClick();
    }

}
