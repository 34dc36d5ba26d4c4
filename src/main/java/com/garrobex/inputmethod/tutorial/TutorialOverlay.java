package com.garrobex.inputmethod.tutorial;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.keyboard.R;
import com.garrobex.widget.alert.Alert;
import com.garrobex.widget.alert.AlertAppearance;
import com.garrobex.widget.alert.AlertView;
import com.garrobex.widget.alert.DefaultAlert;
import com.garrobex.widget.alert.GlobalAlertListener;

/**
 * Encapsulate the dialog for a tutorial panel.
 */
public class TutorialOverlay {

    // UI objects
    private WindowManager windowManager;
    private AlertView alertView;
    private Alert alert;
    private WindowManager.LayoutParams layoutParams;

    // Listener for dismiss events
    private DismissListener listener;

    // Optional link button
    private LinearLayout alertContainer;
    private Button linkButton;
    private boolean hasLinkButton = false;
    private View learnMoreView;

    // Listener for dismiss
    public interface DismissListener {
        public void onDismiss();
    }

    /**
     * Setup a generic overlay
     */
    public TutorialOverlay() {
        // API 26 and later require TYPE_APPLICATION_OVERLAY for such windows. FLAG_NOT_FOCUSABLE
        // leaves input focus with the app being typed into.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                (Build.VERSION.SDK_INT >= 26) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Top of the screen, filling the width
        layoutParams.gravity = Gravity.TOP | Gravity.FILL_HORIZONTAL;
        // With TOP gravity, layoutParams.y is measured down from the top edge.
        layoutParams.horizontalWeight = 1f;
    }

    public TutorialOverlay(boolean isBottom) {
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                (Build.VERSION.SDK_INT >= 26) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Bottom end corner of the screen
        layoutParams.gravity = Gravity.BOTTOM | Gravity.END;
        // With BOTTOM gravity, layoutParams.y is measured up from the bottom edge.
        layoutParams.horizontalWeight = 0.9f;
    }

    /**
     * Add a link button to the TutorialOverlay
     *
     * @param button
     */
    public void setLinkButton(Button button) {
        linkButton = button;
        // hideAlert uses this flag to decide whether the container or alertView is removed.
        hasLinkButton = true;
    }

    public void setListener(DismissListener listener) {
        this.listener = listener;
    }

    /**
     * Build the coach mark alert for the given text
     */
    public void showCoachMark(int textResId) {

        // Builds a new Alert on each call. showAlert shows whichever alert was built last.
        alert = new DefaultAlert.AlertBuilder()
                .setAppearance(AlertAppearance.COACH_MARK)
                .setTimeout(10 * DateUtils.SECOND_IN_MILLIS)
                .setText(textResId)
                .setListener(new GlobalAlertListener() {

                    @Override
                    public void onAlertShown(Alert alert) {
                        // Other callbacks not used
                    }

                    // Auto-dismiss
                    @Override
                    public void onAlertChanged(Alert alert, GlobalAlertListener.ChangeReason changeReason) {
                        // Any change to the alert hides the window.
                        hideAlert();
                    }

                    @Override
                    public void onAlertEvent(Alert alert, GlobalAlertListener.AlertEvent alertEvent) {
                        switch (alertEvent) {

                            case BUTTON_TIMEOUT:
                                // A timeout hides the alert without calling the listener, so it
                                // does not count as a dismissal.
                                dismiss();
                                break;

                            case BUTTON_NEUTRAL:
                                // The neutral button calls the listener, which in TimedTutorial
                                // completes the tutorial.
                                dismissWithCallback();
                                break;
                        }
                    }
                })
                .build();
    }

    /**
     * Show the alert
     *
     * @param context in which to show
     */
    public void showAlert(Context context, int yOffset) {

        // Already showing
        if (isAlertShowing()) {
            return;
        }

        // Overlay permission on Marshmallow or higher
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(context)) {
                // Returns silently. Nothing is shown and the caller is not told.
                return;
            }
        }

        if (alertView == null) {
            // Created once and reused for later shows of this overlay.
            alertView = new AlertView(context);
        }
        if (alert != null) {
            alertView.clearAlert();
            alertView.setCurrentAlert(alert);

            // Must be set before computeAlertY, which reads display metrics through it.
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            // Position based on last known cursor position
            layoutParams.y = computeAlertY(yOffset);

            // Add the alert view -- container for appearance and press buffer
            if (linkButton != null) {
                // Built once. Later shows add the same container with its link button again.
                if (alertContainer == null) {
                    alertContainer = new LinearLayout(context);
                    alertContainer.setOrientation(LinearLayout.VERTICAL);
                    alertContainer.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    alertContainer.addView(alertView);
                    alertContainer.addView(linkButton);

                    // Retrieve background from existing alert, then apply to the container
                    Drawable background = alertView.getChildAt(1).getBackground();
                    int backgroundColor = 0;
                    if (background instanceof ColorDrawable) {
                        backgroundColor = ((ColorDrawable) background).getColor();
                    }
                    alertContainer.setBackgroundColor(backgroundColor);
                }
                // When a link button exists, the container, not alertView, is the window root.
                windowManager.addView(alertContainer, layoutParams);
            } else {
                windowManager.addView(alertView, layoutParams);
            }
        }
    }

    /**
     * Hide the alert
     */
    public void hideAlert() {

        // Ensure alert showing before dismissing
        if (isAlertShowing()) {
            if (hasLinkButton) {
                windowManager.removeView(alertContainer);
            } else {
                windowManager.removeView(alertView);
            }
        }
        // Cleared even when nothing was showing, unless the learn more window still needs it.
        if (!isLearnMoreShowing()) {
            windowManager = null;
        }
    }

    /**
     * Check that both the alert and its associated view are showing
     *
     * @return true if being shown, false if not
     */
    boolean isAlertShowing() {
        // The window's root is the container when there is a link button, else the alert view.
        View root = hasLinkButton ? alertContainer : alertView;
        return ((windowManager != null) && (root != null) && (root.getParent() != null));
    }

    /**
     * Determine if the learn more window is being shown
     *
     * @return true if being shown and false if not
     */
    public boolean isLearnMoreShowing() {
        return ((windowManager != null) && (learnMoreView != null));
    }

    /**
     * Dismiss method for external use (i.e. TimedTutorial)
     */
    public void dismiss() {
        hideAlert();
    }

    /**
     * Dismiss via neutral button press
     */
    public void dismissWithCallback() {

        if (isAlertShowing()) {
            if (listener != null) {
                // The listener runs before the view is removed, while isAlertShowing is still
                // true.
                listener.onDismiss();
            }
            hideAlert();
        }
    }

    /**
     * Computes the optimal y position
     *
     * @param referenceY across which the alert can be shown
     * @return y position where alert should be shown
     */
    public int computeAlertY(int referenceY) {
        // Margin below the cursor
        int alertOffset = 50;
        // Requires TutorialManager to be initialized and windowManager to be set.
        int cursorOffset = TutorialManager.getInstance().getCursorOffset();

        // Compute optimal location - location of tutorial overlay relative to vertical midpoint
        int adjustedReference = referenceY;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // Example: height 1920 and referenceY 1250 give 670 with midpoint 335. A cursor offset
        // between 285 and 1585 then moves the alert to 111 (670 / 6).
        adjustedReference = displayMetrics.heightPixels - adjustedReference;
        int midPoint = adjustedReference / 2;

        // Move the alert up when the cursor lies in the region it would cover
        if (((cursorOffset + alertOffset) > midPoint) && (cursorOffset < (midPoint + referenceY))) {
            return adjustedReference / 6;
        }

        // Otherwise the alert sits at the cursor's screen y.
        return cursorOffset;
    }

    /* ---------------------------------------------------------------------------------
     *                        Learn More window
     * ---------------------------------------------------------------------------------
     */

    /**
     * Show a window for the learn more link
     *
     * @param context for context
     */
    public void showLearnMore(final Context context, final Intent learnMoreIntent, int yOffset) {

        // Already showing
        if (isLearnMoreShowing()) {
            return;
        }

        // Overlay permission on Marshmallow or higher
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(context)) {
                return;
            }
        }

        // Load the learn more layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated fresh with no parent on each show. The window's layout params apply instead.
        learnMoreView = inflater.inflate(R.layout.onboarding_learn_more_layout, null);
        ImageView dismiss = (ImageView) learnMoreView.findViewById(R.id.dismiss_onboard_toast_img);
        LinearLayout contentLayout = (LinearLayout) learnMoreView.findViewById(R.id.content_ll);

        // Set the title, and dismiss the hint from the dismiss image
        TextView title = (TextView) learnMoreView.findViewById(R.id.onboarding_toast_title);
        title.setText(R.string.onboarding_tutorial_click_for_keyboard_demo_title);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing through the image does not start the intent.
                hideLearnMore();
            }
        });

        // Launch the learn more and also dismiss
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(learnMoreIntent);
                hideLearnMore();
            }
        });

        // Use WM for positioning purposes
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Passes false because the newly inflated view has never been added.
        updateLearnMorePosition(yOffset, false);
    }

    /**
     * Add the learn more window at the given offset, or move it there if already added
     *
     * @param yOffset y offset from current context
     */
    public void updateLearnMorePosition(int yOffset, boolean update) {

        // Use 15 px as a buffer
        layoutParams.y = yOffset + 15;
        // addView on a view that is already added throws, so pass update=true to move a window
        // shown earlier.
        if (!update) {
            windowManager.addView(learnMoreView, layoutParams);
        } else {
            windowManager.updateViewLayout(learnMoreView, layoutParams);
        }
    }

    /**
     * Exit out of the toast
     */
    public void hideLearnMore() {

        // A null windowManager or learnMoreView means nothing is shown, so a second call does
        // nothing. The window manager is kept while the alert still needs it.
        if (isLearnMoreShowing()) {
            windowManager.removeView(learnMoreView);
            if (!isAlertShowing()) {
                windowManager = null;
            }
            learnMoreView = null;
        }
    }
}
