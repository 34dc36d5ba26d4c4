/*
 * Loads the emoji registry from the app's resources and checks the per-category lists and the
 * skin-tone keys for one emoji. Robolectric's Paint draws no emoji, so the registry would drop
 * them. The EmojiFontPaint shadow is installed through @Config for that reason, and
 * KeyboardLayoutsTest reuses it.
 */
package com.garrobex.inputmethod.core.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Paint;

import com.garrobex.inputmethod.keyboard.emoji.EmojiCategory;
import com.garrobex.inputmethod.keyboard.internal.KeyHint;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EmojiRegistryTest.EmojiFontPaint.class)
public class EmojiRegistryTest {

    /** A device whose fonts draw every emoji (Robolectric's own fonts have none). */
    @Implements(Paint.class)
    public static class EmojiFontPaint extends ShadowPaint {
        @Implementation
        protected boolean hasGlyph(String text) {
            // Reports every string as drawable, so no emoji is filtered out for lack of a glyph.
            return true;
        }
    }

    @Test
    public void loadsTheEmojiArraysByCategoryWithSkinTonesBeforeTheEmoji() {
        // Must run before the lookups below, which read what it loaded.
        EmojiRegistry.INSTANCE.initEmoji(RuntimeEnvironment.getApplication());

        // The food-and-drink category holds exactly these two emoji, in resource order.
        assertEquals(Arrays.asList("\uD83C\uDF4E", "\u2615"),
                EmojiRegistry.INSTANCE.getCategoryMap().get(EmojiCategory.FOOD_DRINK));
        KeyHint[] hints = EmojiRegistry.INSTANCE.getEmojiKeys("\uD83D\uDC4D", Locale.US);
        // Six keys: the five tone variants first, then the plain emoji last.
        assertEquals(6, hints.length);
        assertEquals("\uD83D\uDC4D\uD83C\uDFFB", hints[0].getDisplayText());
        assertEquals("\uD83D\uDC4D", hints[5].getDisplayText());
    }
}
