package com.garrobex.inputmethod.keyboard.autofillintegration;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.garrobex.inputmethod.core.utils.TextEllipsizer;
import com.garrobex.inputmethod.core.utils.TextMeasureUtils;
import com.garrobex.inputmethod.keyboard.Key;
import com.garrobex.inputmethod.keyboard.SimplifiedKeyboardView;
import com.garrobex.inputmethod.keyboard.internal.KeyDrawParams;
import com.garrobex.keyboard.R;

/**
 * This class implements a customized view for use in the PasswordKeeper and FormFill hint bars.
 */
public class BarView extends SimplifiedKeyboardView {
    /**
     * This interface is for application that want to be notified when this BarView changes its
     * visibility.
     */
    public interface VisibilityListener {
        /**
         * This method will be called when a change in visibility to this {@link View}
         * has occurred. The visibility change may not indicate that this view became
         * the currently visible view, it indicates that <i>this</i> view has changed its
         * visibility.
         * @param view  The {@link View} that changed its visibility.
         * @param visibility The new visibility.
         */
        void onBarVisibilityChanged(View view, int visibility);
    }

    /**
     * The alpha values below are passed to Paint.setAlpha and Drawable.setAlpha, which take 0–255.
     */
    private final int recordTextColor;
    private final int lockedLabelAlpha;
    private final int unlockedLabelAlpha;
    private final int lockIconAlpha;
    private final int disabledIconAlpha;
    private final int backIconAlpha;
    private final int recordHorizontalMargin;
    private final float minimumScale;
    private final float textSize;

    private boolean addEnabled = false;
    private String fillLabel = "";

    private Drawable lockedIcon;
    private Drawable unlockedIcon;
    private Drawable fingerprintReadyIcon;
    private Drawable fingerprintCorrectIcon;
    private Drawable fingerprintErrorIcon;
    private Drawable addIcon;
    private Drawable formFillIcon;
    private Drawable formFillSmallIcon;
    private final float fillIconPadding;
    private Drawable dividerIcon;
    private final float dividerHeightRatio;
    private Drawable hamburgerIcon;
    private VisibilityListener visibilityListener;

    public BarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources res = getResources();

        // Load state colors and alpha
        recordTextColor = res.getColor(R.color.password_keeper_record_text_color);
        lockedLabelAlpha = res.getInteger(R.integer.config_password_keeper_locked_label_alpha);
        unlockedLabelAlpha = res.getInteger(R.integer.config_password_keeper_unlocked_label_alpha);
        lockIconAlpha = res.getInteger(R.integer.config_password_keeper_lock_icon_alpha);
        disabledIconAlpha = res.getInteger(R.integer.config_password_keeper_disabled_icon_alpha);
        backIconAlpha = res.getInteger(R.integer.config_password_keeper_back_icon_alpha);
        recordHorizontalMargin = (int) res.getDimension(R.dimen.config_password_keeper_record_horizontal_margin);
        // getFraction with base 1 returns the plain ratio, so "50%" yields 0.5.
        minimumScale = res.getFraction(R.fraction.config_minimum_scale_of_password_keeper_record, 1, 1);

        // Load text size
        textSize = res.getDimensionPixelSize(R.dimen.config_password_keeper_text_size);

        // Load public graphics
        setLockedIconDrawable(R.drawable.ic_pk_locked_icon);
        setUnlockedIconDrawable(R.drawable.ic_pk_unlocked_icon);

        // Load internal graphics
        fingerprintReadyIcon = res.getDrawable(R.drawable.ic_unlock_fingerprint_icon_pk, null);
        fingerprintCorrectIcon = res.getDrawable(R.drawable.ic_unlock_fingerprint_correct_icon_pk, null);
        fingerprintErrorIcon = res.getDrawable(R.drawable.ic_unlock_fingerprint_error_icon_pk, null);
        addIcon = res.getDrawable(R.drawable.ic_pk_add_icon_white, null);
        formFillIcon = res.getDrawable(R.drawable.ic_pk_formfill_icon_white, null);
        formFillSmallIcon = res.getDrawable(R.drawable.ic_pk_formfill_icon_sm_white, null);
        // The small form-fill icon's alpha is set only here. drawFillLabel draws it without
        // resetting the alpha.
        formFillSmallIcon.setAlpha(unlockedLabelAlpha);

        fillIconPadding = res.getDimension(R.dimen.config_password_keeper_fill_icon_to_name_padding);
        dividerIcon = res.getDrawable(R.drawable.password_keeper_divider, null);
        dividerHeightRatio = res.getFraction(R.fraction.config_password_keeeper_divider_height_ratio, 1, 1);

        hamburgerIcon = res.getDrawable(R.drawable.ic_inputboard_hamburger_icon, null);
    }

    /**
     * When no style is given, this falls back to the main keyboard view style attribute.
     */
    public BarView(Context context, AttributeSet attrs) {
        // Set default style to keyboard view style
        this(context, attrs, R.attr.mainKeyboardViewStyle);
    }

    /**
     * This method defines the icon to be shown when Password keeper is in locked state.
     * @param lockedDrawableId the id of the icon from the resource--supply 0 if you don't want it
     *                         to change from the default.
     */
    public void setLockedIconDrawable(int lockedDrawableId) {
        if (lockedDrawableId != 0) {
            lockedIcon = getResources().getDrawable(lockedDrawableId, null);
        }
    }

    /**
     * This method defines the icon to be shown when Password keeper is in unlocked state.
     * @param unlockedDrawableId the id of the icon from the resource--supply 0 if you don't want it
     *                         to change from the default.
     */
    public void setUnlockedIconDrawable(int unlockedDrawableId) {
        if (unlockedDrawableId != 0) {
            unlockedIcon =  getResources().getDrawable(unlockedDrawableId, null);
        }
    }

    /**
     * This method defines a {@link BarView.VisibilityListener} to be informed when this view has its
     * visibility changed.
     * @param visibilityListener the class that will be notified of visibility
     */
    public void setVisibilityListener(BarView.VisibilityListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

    /**
     * Set the Form Fill label on the bar
     *
     * @param fillLabel formfill label
     */
    public void setFillLabel(String fillLabel) {
        this.fillLabel = fillLabel;
    }

    /**
     * Set whether or not the Add (+) button will show in a visible or disabled state.
     *
     * @param visible boolean to indicate whether the add button should be visible
     */
    public void setAddEnabled(boolean visible) {
        this.addEnabled = visible;
    }

    @Override
    protected void drawKeyContent(final Key key, final Canvas canvas, final Paint paint, final KeyDrawParams params,  final boolean isKeyPressed) {
        // Codes not listed here use the normal key drawing, with the pressed state always passed
        // as false.
        switch (key.getCode()) {
            case -35:
                drawFillLabel(key, canvas, paint);
                break;
            case -44:
                drawFullIcon(key, canvas, hamburgerIcon, backIconAlpha);
                break;
            case -36:
                // If Add is disabled, it uses disabledIconAlpha. If enabled while recording, it
                // uses lockedLabelAlpha. Otherwise it uses unlockedLabelAlpha.
                drawCenteredIcon(key, canvas, addIcon,
                        addEnabled
                                ? AutoFillIntegrator.getInstance(getContext()).isRecording() ? lockedLabelAlpha : unlockedLabelAlpha
                                : disabledIconAlpha);
                break;
            case -38:
                drawCenteredIcon(key, canvas, getLockUnlockIcon(), lockIconAlpha);
                break;
            default:
                super.drawKeyContent(key, canvas, paint, params, false);
        }
    }

    private Drawable getLockUnlockIcon() {
        final AutoFillIntegrator.AutoFillState autoFillIntegratorState = AutoFillIntegrator.getInstance(getContext()).getState();
        // STATE_NONE and STATE_LOCKED fall to the default and show lockedIcon.
        switch (autoFillIntegratorState) {
            case STATE_RECORD:
            case STATE_SELECT:
                return unlockedIcon;
            case STATE_LOCKED_FP_INCORRECT:
                return fingerprintErrorIcon;
            case STATE_LOCKED_FP_CORRECT:
                return fingerprintCorrectIcon;
            case STATE_LOCKED_FP_READY:
                return fingerprintReadyIcon;
            default:
                return lockedIcon;
        }
    }

    private void drawFillLabel(final Key key, final Canvas canvas, final Paint paint) {
        // Get initial width/height
        int width = key.getWidth();
        int height = key.getHeight();

        // Check label
        if (fillLabel == null || fillLabel.length() == 0) {
            drawCenteredIcon(key, canvas, formFillIcon, AutoFillIntegrator.getInstance(getContext()).isRecording() ? lockedLabelAlpha : unlockedLabelAlpha);
        } else {
            // Get small image dimensions
            int smallIconWidth = formFillSmallIcon.getIntrinsicWidth();
            int iconHeight = formFillSmallIcon.getIntrinsicHeight();

            // Get x/y for small image
            float iconOffsetTop = (height - iconHeight) / 2;
            float iconOffsetLeft = width - smallIconWidth;

            // Calculate max text width from image and padding
            int maxLabelWidth = (int)(iconOffsetLeft - fillIconPadding - (2 * recordHorizontalMargin));
            paint.setTypeface(Typeface.DEFAULT_BOLD);

            // Fetch ellipsized label
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(recordTextColor);
            paint.setAlpha(unlockedLabelAlpha);
            String ellipsizedLabel = ellipsizeFillLabel(paint, maxLabelWidth, fillLabel);

            // Calculate the width of the visible text label
            int labelWidth = (int)TextMeasureUtils.getTextWidth(ellipsizedLabel, paint);

            // CenterAlign label followed by gap and small icon
            int imageXOffset = (int) ((iconOffsetLeft - fillIconPadding - labelWidth) / 2);
            drawIcon(canvas, formFillSmallIcon, imageXOffset, (int) iconOffsetTop, smallIconWidth, iconHeight);
            float textDescent = paint.descent();
            float textHeight = -paint.ascent() + textDescent;
            // ascent() is negative, so -ascent + descent is the full text height. Drawing at
            // textBaseline - descent centres that height vertically in the key.
            float textBaseline = (height / 2.0f) + (textHeight / 2.0f);
            canvas.drawText(ellipsizedLabel, imageXOffset + smallIconWidth + fillIconPadding + (labelWidth / 2.0f), textBaseline - textDescent, paint);

            // Draw extension ellipsis
            paint.setTextSize(textSize);
            canvas.drawText("\u2026", (width / 2.0f), (textBaseline + height) / 2.0f, paint);
        }

        // Draw dividers
        int pass = (int)(height * dividerHeightRatio);
        int base = dividerIcon.getIntrinsicWidth();
        drawIcon(canvas, dividerIcon, -base / 2, (height - pass) / 2, base, pass);
        drawIcon(canvas, dividerIcon, width - (base / 2), (height - pass) / 2, base, pass);
    }

    private void drawCenteredIcon(final Key key, final Canvas canvas, final Drawable drawable, final int alpha) {
        // Get initial width/height
        int keyWidth = key.getWidth();
        int keyHeight = key.getHeight();

        // Get alternate image dimensions
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        // Get x/y for alternate image
        int destinationY = (keyHeight - height) / 2;
        // Icons are drawn at their intrinsic size, not scaled. An icon larger than the key gets a
        // negative offset and spills over the key edges.
        int destinationX = (keyWidth - width) / 2;

        // Draw image with adjusted alpha
        drawable.setAlpha(alpha);
        drawIcon(canvas, drawable, destinationX, destinationY, width, height);
    }

    private void drawFullIcon(final Key key, final Canvas canvas, final Drawable drawable, final int alpha) {
        // Square icon sized by the key height
        int keyWidth = key.getHeight();
        int keyHeight = key.getHeight();

        // Draw image with adjusted alpha
        drawable.setAlpha(alpha);
        drawIcon(canvas, drawable, 0, 0, keyWidth, keyHeight);
    }

    /**
     * Based on the label, style and available width the given Form Fill label is ellipsized to fit
     * within the available width.
     *
     * @param paint paint properties to calculate the correct with of the label
     * @param availableWidth available space for the ellipsized label
     * @param fillLabel the original form fill label
     * @return the original label or ellipsized if necessary
     */
    private String ellipsizeFillLabel(final Paint paint, final int availableWidth, final String fillLabel) {
        return TextEllipsizer.ellipsize(availableWidth, fillLabel, textSize, minimumScale, paint);
    }

    @Override
    protected void onVisibilityChanged(View view, int visibility) {
        super.onVisibilityChanged(view, visibility);
        // The listener is optional. While it is null, visibility changes are not forwarded.
        if (visibilityListener != null) {
            visibilityListener.onBarVisibilityChanged(view, visibility);
        }
    }

}
