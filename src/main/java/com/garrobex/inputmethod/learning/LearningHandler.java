/*
 * Base for the learning handlers. It holds an active flag that DynamicLearningManager sets to
 * choose which handler gets words, and the app's nuance folder. It passes selected suggestions to
 * the SDK and delegates flushing to LearningService.
 */
package com.garrobex.inputmethod.learning;

import android.content.Context;

import com.garrobex.inputmethod.core.Candidates;
import com.garrobex.inputmethod.core.NuanceSdkHolder;
import com.garrobex.inputmethod.learning.LearningService;
import com.garrobex.nuanceshim.NuanceSDK;
import com.garrobex.nuanceshim.WordInfo;

import java.io.File;

public abstract class LearningHandler {

    final File nuanceDir;
    protected final Context context;
    // default = false, meaning it won't learn words
    boolean active;
    private NuanceSDK nuance = NuanceSdkHolder.getSdk();

    LearningHandler(Context context) {
        this.context = context;
        // The folder sits under the app's private files directory.
        nuanceDir = new File(this.context.getFilesDir(), "nuance");
    }

    void deactivate() {
        if (active){
            active = false;
        }
    }

    /**
     * The active flag is not checked here. The caller picks an active handler first. Entries
     * without word info are ignored.
     */
    void learnWord(Candidates.SuggestionEntry suggestionEntry) {
        WordInfo wordInfo = suggestionEntry.wordInfo;
        if (wordInfo != null) {
            nuance.selectionListSelectWord(wordInfo.selectionListIndex,
                    true, wordInfo.spell);
        }
    }

    protected void flush() {
        LearningService.getInstance().flush();
    }
}
