package com.garrobex.inputmethod.tutorial;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;

import com.garrobex.inputmethod.annotations.UsedForTesting;
import com.garrobex.inputmethod.core.settings.KeyboardSettings;
import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;

/**
 * Base class for time-based teaching tutorial.  Controls timing of alerts, showing/hiding, handling the 'gotit'
 * button.
 * <p/>
 * Timing:
 * For the first showing of the tutorial, the user must exceed X sessions of typing.
 * Each subsequent showing of the tutorial can occur only after a cooldown period has elapsed since the first
 * showing.
 * <p/>
 * The tutorials is complete after a certain number of shows, or once the gotit button has been pressed.
 */
public class TimedTutorial {

    // UI for showing tutorial views
    private static TutorialOverlay testingOverlay = null;    // Referenced by test code for injecting the UI
    /**
     * Replaced by a new overlay, or the injected test overlay, on every show. Null until the first
     * show.
     */
    public TutorialOverlay overlay;
    /**
     * One handler per tutorial, reused across shows. Its context is set on each show and cleared
     * after one dismissal.
     */
    private DismissHandler dismissHandler = new DismissHandler();

    TutorialState state;
    private KeyboardTelemetry session;

    private int textResId;
    private Intent linkIntent;
    private int linkTextResId;

    /**
     * Create a timed tutorial instance
     *
     * @param context         which hosts the tutorial
     * @param prefKey         preference key fragment for this tutorial
     * @param textResId       resource ID for text to display
     * @param sessionsNeeded  number of sessions which occur before tutorial is shown
     * @param ttlMillis       base period after which tutorial is eligible to be shown
     * @param cooldownMillis  time must elapse between different showings
     * @param defuseLimit     number of gotit presses or other manual dismissals
     * @param showLimit       maximum times to display tutorial
     * @param session         session for tracking usage of the app (i.e. typing)
     * @param inverted        the state's starting inverted flag, which each show toggles
     */
    public TimedTutorial(Context context, String prefKey, int textResId, int sessionsNeeded, long ttlMillis,
                         long cooldownMillis, int defuseLimit, int showLimit,
                         KeyboardTelemetry session, boolean inverted) {

        // Counts, timings and the pref key are held in TutorialState. This class decides when to
        // show and what to record.
        state = new TutorialState(context, prefKey, sessionsNeeded, ttlMillis, cooldownMillis, defuseLimit,
                showLimit, inverted);
        this.textResId = textResId;
        this.session = session;
    }

    /**
     * Set up with an intent to launch upon an action
     *
     * @param context             which hosts the tutorial
     * @param prefKey             preference key fragment for this tutorial
     * @param textResId           resource ID for text to display
     * @param sessionsNeeded      number of sessions which occur before tutorial is shown
     * @param ttlMillis           base period after which tutorial is eligible to be shown
     * @param cooldownMillis      time must elapse between different showings
     * @param defuseLimit         number of gotit presses or other manual dismissals
     * @param showLimit           maximum times to display tutorial
     * @param inverted            the state's starting inverted flag, which each show toggles
     * @param session             session for tracking usage of the app (i.e. typing)
     * @param linkIntent          intent to launch when link is followed
     * @param linkTextResId       text from resId to display in the link
     */
    public TimedTutorial(Context context, String prefKey, int textResId, int sessionsNeeded, long ttlMillis,
                         long cooldownMillis, int defuseLimit, int showLimit, boolean inverted,
                         KeyboardTelemetry session, Intent linkIntent, int linkTextResId) {

        // The link button is added later only when the intent is non-null and the text resource is
        // non-zero.
        this(context, prefKey, textResId, sessionsNeeded, ttlMillis, cooldownMillis, defuseLimit, showLimit,
                session, inverted);
        this.linkIntent = linkIntent;
        this.linkTextResId = linkTextResId;
    }

    /**
     * Allow text resource to be updated
     *
     * @param textResId       resource ID for text to display
     */
    public void setTextResId(int textResId) {
        this.textResId = textResId;
    }

    /**
     * Check if the tutorial can show based on total session count
     *
     * @return true if tutorial can be shown in principle
     */
    public boolean isEligible() {
        // A session count of zero or less means the tutorial never becomes eligible.
        if (state.getSessionsNeeded() <= 0) {
            return false;
        }

        return (state.getSessionCount() >= state.getSessionsNeeded());
    }

    /**
     * Show the tutorial if it can be shown, and update the session count
     *
     * @param context in which to show
     */
    public void show(Context context) {
        this.showIfAllowed(context, 0);
    }

    /**
     * Show the tutorial if it can be shown, and update the session count
     *
     * @param context in which to show
     * @param yOffset y offset from the top of the screen
     */
    public void showIfAllowed(Context context, int yOffset) {

        // Check if tutorial should be suppressed or snoozed
        KeyboardSettings keyboardSettings = SettingsManager.getInstance().getCurrent();
        // This is checked before the session is counted, so suppressed or completed tutorials
        // leave the session count untouched.
        if (isComplete() || (keyboardSettings.suppressTutorials && !keyboardSettings.allowSuppressedTutorials)) {
            return;
        }

        // Count is not decremented, so tutorial will not repeat
        state.incrementSession();
        // Forced-due settings skip only the timing check. Eligibility still applies.
        if (isDue() && isEligible()) {
            showOverlay(context, yOffset);
        }
    }

    /**
     * Show the tutorial, with a permanent button that has a link in it
     *
     * @param context in which to show
     * @param yOffset y offset from the top of the screen
     */
    public void showWithLink(Context context, int yOffset) {

        KeyboardSettings keyboardSettings = SettingsManager.getInstance().getCurrent();
        if (isComplete() || (keyboardSettings.suppressTutorials && !keyboardSettings.allowSuppressedTutorials)) {
            return;
        }

        // Count is not decremented, so tutorial will not repeat
        state.incrementSession();
        if (isDue() && isEligible()) {
            showLinkOverlay(context, yOffset);
        }
    }

    /**
     * Use in the case where the show is triggered but ultimately nothing is shown (e.g. word completion tutorial).
     * This does not count as an increment which results in the user no longer being eligible for the same
     * number of future sessions, and also resets the cooldown wait time.
     */
    public void recordSkip() {
        // Undoes the increment made by showIfAllowed or showWithLink, for callers whose show never
        // appeared.
        state.decrementSession();
    }

    /**
     * Indicates the tutorial action was performed without requiring an explicit dismissal
     *
     * @param context referenced
     */
    public void recordActioned(Context context) {
        KeyboardSettings keyboardSettings = SettingsManager.getInstance().getCurrent();
        // While tutorials are suppressed, an action is not recorded and does not count toward
        // completion.
        if (keyboardSettings.suppressTutorials && !keyboardSettings.allowSuppressedTutorials) return;

        state.incrementDefuse(context);
        session.logHintStats("actioned", state.getPrefKey(), state.getFiredCount(), state.getDefuseCount());

        if (isComplete()) {
            // TutorialManager must be initialized first, because getInstance returns null before
            // that.
            TutorialManager.getInstance().releaseFinished();
        }
    }

    /**
     * Iteratively dismiss all events to reach the maximum defuse value, so nothing else shows
     *
     * @param context
     */
    void dismissAll(Context context) {
        // The loop ends once the defuse count reaches the defuse limit. With a limit of 1 this is
        // a single increment.
        while (!isComplete()) {
            state.incrementDefuse(context);
        }
    }

    /**
     * Record tutorial completion manually (i.e. called from the work completion swipe)
     */
    public void markCompleted() {
        state.resetSession();
    }

    /**
     * Whether the tutorial is complete, main check for releasing
     */
    public boolean isComplete() {
        // A defuse limit of zero or less makes the tutorial complete from the start, so it never
        // shows.
        return (state.getDefuseCount() >= state.getDefuseLimit());
    }

    @UsedForTesting
    public static void setUiForTesting(TutorialOverlay overlay) {
        // This field is static, so every tutorial uses the injected overlay until it is set back
        // to null.
        testingOverlay = overlay;
    }

    /**
     * Trigger the UI for the overlay
     *
     * @param context in which to show
     * @param yOffset y offset from the top of the screen
     */
    public void showOverlay(final Context context, int yOffset) {

        // The listener must be attached before showAlert, because a neutral-button press calls it.
        overlay = testingOverlay == null ? new TutorialOverlay() : testingOverlay;
        if (linkIntent != null && linkTextResId != 0) {
            Button linkButton = createLinkButton(context, overlay);
            overlay.setLinkButton(linkButton);
        }
        overlay.showCoachMark(textResId);
        // The application context is kept so the handler does not hold on to the caller's context.
        dismissHandler.setContext(context.getApplicationContext());
        overlay.setListener(dismissHandler);
        overlay.showAlert(context, yOffset);

        // Counts are updated even when showAlert displayed nothing, for example when overlay
        // permission is missing.
        state.incrementFired(context);
        state.toggle();
        session.logHintStats("show", state.getPrefKey(), state.getFiredCount(), state.getDefuseCount());

        // Update persistent state at the end
        state.markFirstUse(context);
        state.resetSession();

        // Reaching the show limit completes the tutorial through dismissAll, so later show calls
        // return early.
        if (state.getFiredCount() >= state.getShowLimit()) {
            dismissAll(context);
        }
    }

    /**
     * Trigger the UI for the overlay with the ability to follow a link
     *
     * @param context in which to show
     * @param yOffset y offset from the top of the screen
     */
    public void showLinkOverlay(final Context context, int yOffset) {

        // Uses the bottom-corner learn-more window instead of the coach mark.
        overlay = testingOverlay == null ? new TutorialOverlay(true) : testingOverlay;
        overlay.showLearnMore(context, linkIntent, yOffset);
        dismissHandler.setContext(context.getApplicationContext());

        state.incrementFired(context);
        session.logHintStats("show", state.getPrefKey(), state.getFiredCount(), state.getDefuseCount());

        // Update persistent state at the end
        state.markFirstUse(context);
        state.resetSession();

        if (state.getFiredCount() >= state.getShowLimit()) {
            dismissAll(context);
        }
    }

    /**
     * Create a Learn More link button
     *
     * @return button object
     */
    private Button createLinkButton(final Context context, final TutorialOverlay overlay) {
        Button button = new Button(context);
        button.setText(linkTextResId);
        button.setTextColor(Color.WHITE);
        button.setAllCaps(false);

        button.setBackgroundColor(Color.TRANSPARENT);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing first lets the listener run while the alert is still showing.
                // dismissWithCallback does nothing once the alert is hidden.
                overlay.dismissWithCallback();
                context.startActivity(linkIntent);
                session.logHintStats("linkFollowed", state.getPrefKey(), state.getFiredCount(), state.getDefuseCount());
            }
        });

        return button;
    }

    /**
     * Handle the link -- tracking
     *
     * @param overlay in use
     */
    public void handleLinkFollowed(TutorialOverlay overlay) {
        // Same tracking as the link button, without launching the intent.
        overlay.dismissWithCallback();
        session.logHintStats("linkFollowed", state.getPrefKey(), state.getFiredCount(), state.getDefuseCount());
    }

    /**
     * Verify whether the tutorial should be shown based on how many times it has fired before,
     * the length of time taken by the user to encounter a given situation, and the waiting period
     * that should occur before showing it again.
     *
     * @return whether the tutorial is due to show
     */
    public boolean isDue() {

        // Settings may force tutorials to be due
        boolean overrideDue = com.garrobex.inputmethod.core.settings.SettingsManager.getInstance().getCurrent().forceTutorialsDue;
        // Overrides timing only. isComplete and isEligible are still checked by the show methods.
        if (overrideDue) {
            return true;
        }

        int count = state.getFiredCount();
        long dueTime;
        if (count <= 0) {
            dueTime = state.getTtlMillis();
        } else {
            // The wait grows with each show. With a 5-day cooldown, the second show is due 5 days
            // and the third 10 days after the first-use time.
            dueTime = state.getCooldownMillis() * count;

            // The third onboarding showing comes two days earlier
            if (state.getPrefKey().equalsIgnoreCase("Onboarding") && (count == 2)) {
                // For Onboarding with a 5-day cooldown, this gives 10 - 2 = 8 days. A cooldown
                // under one day makes this negative, which leads to an immediate show.
                dueTime = (state.getCooldownMillis() * count) - ((long) 2 * DateUtils.DAY_IN_MILLIS);
            }
        }

        // Zero wait time indicates immediate show
        if (dueTime > 0) {
            // The wait is measured from the stored first-use time, not from the previous show.
            return ((state.getFirstUseTime() + dueTime) <= System.currentTimeMillis());
        }

        return true;
    }

    /**
     * Interface for dismissing the tutorial
     */
    private class DismissHandler implements TutorialOverlay.DismissListener {
        private Context context;

        public void setContext(Context context) {
            this.context = context;
        }

        @Override
        public void onDismiss() {
            // A null context means this handler already ran since the last show, so a repeated
            // dismiss is neither logged nor counted.
            if (context != null) {
                session.logHintStats("dismissed", state.getPrefKey(), state.getFiredCount(), state.getDefuseCount());

                // Forcibly dismiss to maximum value
                dismissAll(context);
            }
            context = null;
        }
    }
}
