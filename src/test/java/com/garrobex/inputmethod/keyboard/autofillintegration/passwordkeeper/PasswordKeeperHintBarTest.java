/*
 * Checks that PasswordKeeperHintBar shows its hint as one window at most and that dismissing it,
 * by a tap or by hideHint, is remembered. Open windows are read from Robolectric's shadow window
 * manager for the application context. The remembered state outlives the bar object: a new bar on
 * the same context reports the hint as already shown.
 */
package com.garrobex.inputmethod.keyboard.autofillintegration.passwordkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import com.garrobex.keyboard.R;
import com.garrobex.widget.hint.HintView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PasswordKeeperHintBarTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Lists the views added as windows through the application context's window manager, where the
     * hint's window appears.
     */
    private List<View> windows() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) shadowOf(wm)).getViews();
    }

    @Test
    public void hintShowsOnceAndIsRememberedWhenTapped() {
        PasswordKeeperHintBar bar = new PasswordKeeperHintBar(context);
        assertFalse(bar.isHintShown());

        View anchor = new View(context);
        bar.showHint(anchor);
        // A second showHint while the hint is up must not add another window.
        bar.showHint(anchor);
        assertEquals(1, windows().size());
        HintView hint = (HintView) windows().get(0);
        assertEquals(context.getString(R.string.hint_formfill), hint.getText().toString());

        // The tap removes the hint's window and records it as shown.
        hint.performClick();
        assertTrue(windows().isEmpty());
        assertTrue(bar.isHintShown());
        // A bar built afresh agrees, so the record is kept beyond the first object.
        assertTrue(new PasswordKeeperHintBar(context).isHintShown());
    }

    @Test
    public void hidingTheHintAlsoRemembersIt() {
        PasswordKeeperHintBar bar = new PasswordKeeperHintBar(context);
        bar.showHint(new View(context));
        // hideHint removes the window and records the hint just as a tap does.
        bar.hideHint();
        assertTrue(windows().isEmpty());
        assertTrue(new PasswordKeeperHintBar(context).isHintShown());
    }
}
