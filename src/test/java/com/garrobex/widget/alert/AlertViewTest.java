/*
 * Checks through Robolectric the order of listener calls that AlertView makes for coach-mark
 * alerts with timeouts: shown, button press, replacement, timeout and clear. Each call is appended
 * to heard as "<name> <event or reason>", so a test compares the whole sequence as one string.
 */
package com.garrobex.widget.alert;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AlertViewTest {

    private final List<String> heard = new ArrayList<>();

    private Alert alert(final String name, long timeout) {
        return new DefaultAlert.AlertBuilder()
                .setAppearance(AlertAppearance.COACH_MARK)
                .setTimeout(timeout)
                .setText(com.garrobex.keyboard.R.string.alert_button_neutral)
                .setListener(new GlobalAlertListener() {
                    @Override
                    public void onAlertShown(Alert a) {
                        heard.add(name + " shown");
                    }

                    @Override
                    public void onAlertChanged(Alert a, ChangeReason reason) {
                        heard.add(name + " " + reason);
                    }

                    @Override
                    public void onAlertEvent(Alert a, AlertEvent event) {
                        heard.add(name + " " + event);
                    }
                })
                .build();
    }

    @Test
    public void shownAlertTimesOutAndItsButtonIsHeard() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AlertView view = new AlertView(activity);
        view.setCurrentAlert(alert("a", 10000));
        activity.setContentView(view);
        assertEquals("[a shown]", heard.toString());

        ((ViewGroup) view.getChildAt(1)).getChildAt(1).performClick();
        // Ten seconds match the 10000 ms timeout, enough for it to fire had the press not
        // cancelled it.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // The button cancelled the timeout, so only the button press is heard.
        assertEquals("[a shown, a BUTTON_NEUTRAL]", heard.toString());

        view.setCurrentAlert(alert("b", 10000));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Replacing the alert reports a's REPLACED before b is shown. b gets no press, so it times
        // out after ten seconds.
        assertEquals("[a shown, a BUTTON_NEUTRAL, a REPLACED, b shown, b BUTTON_TIMEOUT]", heard.toString());
    }

    @Test
    public void clearedAlertHearsNothingMore() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AlertView view = new AlertView(activity);
        activity.setContentView(view);
        view.setCurrentAlert(alert("a", 1000));
        view.clearAlert();
        // Two seconds pass the 1000 ms timeout, so the missing BUTTON_TIMEOUT shows that
        // clearAlert cancelled it.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("[a shown]", heard.toString());
        // Child 0 of the same group is read as the alert's text view, which clearAlert empties.
        assertEquals("", ((TextView) ((ViewGroup) view.getChildAt(1)).getChildAt(0)).getText().toString());
    }
}
