package com.garrobex.inputmethod.core.userdictionary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.garrobex.inputmethod.core.NuanceSdkHolder;
import com.garrobex.inputmethod.core.enterprise.WorkLearnedWords;
import com.garrobex.inputmethod.core.utils.DialogThemeUtils;
import com.garrobex.inputmethod.core.utils.ListUtils;
import com.garrobex.inputmethod.learning.LearningService;
import com.garrobex.keyboard.R;
import com.garrobex.nuanceshim.NuanceSDK;
import com.garrobex.util.DiagnosticLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for managing learned words.
 */
public class UserDictionaryLearnedWords extends UserDictionaryMultiSelectListFragment {

    /**
     * Log tag.
     */
    private static final String TAG = UserDictionaryLearnedWords.class.getSimpleName();

    /**
     * Object to lock on to make sure the dlm operations are atomic.
     */
    private final Object lock = new Object();
    /**
     * Words in the dictionary. We keep these so we can block the words if needed.
     */
    protected List<String> words;
    /**
     * The nuance sdk to access the learned words.
     */
    private NuanceSDK nuanceSdk;
    /**
     * Selected words in the list. Used for undo deletion.
     */
    private List<String> selectedWords;
    /**
     * The currently selected menu item from the list menu. Either unblock/delete, or delete. Used for undo deletion.
     */
    private MenuItem selectedMenuItem;
    /**
     * The snackbar view.
     */
    private Snackbar snackbar;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance across configuration changes preserves words, selectedWords and
        // selectedMenuItem while an undo is pending.
        setRetainInstance(true);
        if (getActivity() == null) {
            return;
        }

        // Only reached with an attached activity; otherwise nuanceSdk stays null.
        nuanceSdk = NuanceSdkHolder.getSdk();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Item id 1 is what onOptionsItemSelected matches, so change both together.
        final MenuItem delete = menu.add(0, 1, 0, R.string.user_dict_settings_learned_words_clear);
        delete.setIcon(R.drawable.ic_delete_sweep_white_24dp);
        delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        // The list stays hidden until postWords reaches the handler, which shows it again.
        showLoading();
        final LoadWordsTask loadWordsTask = new LoadWordsTask();
        loadWordsTask.execute();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Id 1 is the clear-all item added in onCreateOptionsMenu.
            case 1:
                confirmClearAll();
                return true;
        }
        return false;
    }

    /**
     * Requests the learned words and posts them to the list.
     */
    protected void loadWords() {
        // The flag is true only when this fragment is a WorkLearnedWords, so one loader serves
        // both lists.
        LearningService.getInstance().requestLearnedWords(new LearningService.WordsCallback() {
            @Override
            public void onWordsLoaded(final List<String> words) {
                postWords(words);
                // Keeps the last loaded list, which clear-all deletes as a whole.
                UserDictionaryLearnedWords.this.words = words;
            }
        }, this instanceof WorkLearnedWords);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onItemsAction(final List<String> selection, final MenuItem menuItem) {
        // A new action while an earlier snackbar passes this check commits the earlier selection
        // first. For execute_secondary that means deleting it, then dropping it from the adapter.
        // The new selection is then re-read from the list's checked items.
        if (snackbar != null && snackbar.isShown()) {
            if (selectedMenuItem.getItemId() == R.id.execute_secondary) {
                // No reload afterwards, because removeWords below already updates the adapter.
                final DeleteWordsTask deleteWordsTask = new DeleteWordsTask(selectedWords, false);
                deleteWordsTask.execute();
            }

            removeWords(selectedWords);
            selectedWords = ListUtils.getCheckedWords(getListView());
        } else {
            selectedWords = selection;
        }

        selectedMenuItem = menuItem;

        showLoading();
        // Words are only hidden by marking them selected, so undo is a clearSelection and nothing
        // is deleted before dismissal.
        selectWords(selectedWords);
        hideLoading();

        showUndoSnackbar();
    }

    /**
     * Displays a dialog that confirms the clearing of all words. If the user continues, the words will be deleted.
     */
    private void confirmClearAll() {
        new AlertDialog.Builder(DialogThemeUtils.wrapWithDialogTheme(getActivity()))
                .setMessage(R.string.user_dict_settings_learned_words_clear_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.user_dict_settings_learned_words_clear_all_confirmation,
                                   new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(final DialogInterface dialog, final int which) {
                                           showLoading();
                                           // Clear all passes showUndo true so the list reloads
                                           // after deletion; this path offers no undo.
                                           new DeleteWordsTask(words != null ? words : new ArrayList<String>(), true).execute();
                                       }
                                   }).create()
                .show();
    }

    /**
     * Shows the snackbar that lets the user undo the deletion.
     */
    private void showUndoSnackbar() {
        final String title;
        // R.id.execute gets the blocked text and any other item the deleted text; the count comes
        // from the pending selection.
        if (selectedMenuItem.getItemId() == R.id.execute) {
            title = getActivity().getResources()
                            .getQuantityString(R.plurals.user_dict_settings_learned_words_blocked, selectedWords.size());
        } else {
            title = getActivity().getResources()
                            .getQuantityString(R.plurals.user_dict_settings_learned_words_deleted, selectedWords.size());
        }
        snackbar = Snackbar.make(getContainer(), title, 0);
        snackbar = snackbar.setAction(R.string.user_dict_settings_learned_words_undo, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Undo only unhides the words, since no deletion has reached the SDK yet.
                showLoading();
                clearSelection();
                hideLoading();
            }
        });
        final Activity currentActivity = getActivity();
        snackbar.setActionTextColor(ContextCompat.getColor(currentActivity, R.color.highlight_color_ics));
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(final Snackbar snackbar, final int event) {
                // Events 1 and 4 do not commit the deletion.
                if (event != 1 && event != 4) {
                    // Only execute_secondary selections are deleted on dismissal. The reload that
                    // follows drops them from the adapter.
                    if (selectedMenuItem.getItemId() == R.id.execute_secondary) {
                        final DeleteWordsTask deleteWordsTask = new DeleteWordsTask(selectedWords, true);
                        deleteWordsTask.execute();
                    }
                }
            }
        });
        snackbar.show();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected int getTitleRes() {
        return R.string.word_list_settings_personal_learned_words_title;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getHeaderRes() {
        return R.string.word_list_settings_personal_learned_words_title;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getEmptyRes() {
        return R.string.user_dict_settings_learned_words_empty_text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getExplainRes() {
        return R.string.user_dict_settings_learned_words_explain;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean shouldShowMenu() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getMenuRes() {
        return R.menu.user_dictionary_restrict;
    }

    /**
     * Task that loads the learned words of the user once it has executed.
     */
    private class LoadWordsTask extends AsyncTask<Void, Void, Void> {
        /**
         * {@inheritDoc}
         */
        @Override
        protected Void doInBackground(final Void... params) {
            // Nothing happens in the background; the task only defers loadWords to onPostExecute
            // on the UI thread.
            return loadInBackground(params);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(final Void result) {
            onLoadDone(result);
        }

        /**
         * Called when the load task is done.
         *
         * @param result {@code null}.
         */
        protected void onLoadDone(final Void result) {
            loadWords();
        }

        /**
         * Empty implementation.
         *
         * @param args The arguments passed to the load task.
         * @return {@code null}.
         */
        protected Void loadInBackground(final Void... args) {
            return null;
        }
    }

    /**
     * {@link AsyncTask} implementation for deleting words.
     */
    private class DeleteWordsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Words to delete.
         */
        private final List<String> words;

        /**
         * Whether to reload the words when removal is complete.
         */
        private final boolean showUndo;

        /**
         * Constructor.
         */
        DeleteWordsTask(final List<String> words, final boolean showUndo) {
            this.words = words;
            this.showUndo = showUndo;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Void doInBackground(final Void... params) {
            return deleteWords(params);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(final Void result) {
            onDeleteDone(result);
        }

        /**
         * Deletes the words from the learned words.
         *
         * @param params {@code null}.
         * @return {@code null}.
         */
        protected Void deleteWords(final Void... params) {
            final boolean isWork = UserDictionaryLearnedWords.this instanceof WorkLearnedWords;

            // One lock per fragment keeps two delete tasks, such as a commit and a dismissal, from
            // interleaving SDK calls.
            synchronized (lock) {
                if (isWork) {
                    // Work words go in one call with a copy of the list. Personal words are
                    // deleted one by one, and a word the SDK cannot find is only logged.
                    nuanceSdk.deleteWorkDLMWordsExplicitly(new ArrayList<>(words));
                } else {
                    for (final String word : words) {
                        boolean foundWord = false;
                        if (nuanceSdk.deleteDLMWord(word)) {
                            foundWord = true;
                        }
                        if (!foundWord) {
                            DiagnosticLog.debug(TAG, "Could not find " + word + " in learned word list");
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Called when the delete is done.
         *
         * @param words Always {@code null}.
         */
        protected void onDeleteDone(final Void words) {
            // Reloads only when requested and the fragment is visible; onResume reloads anyway.
            if (isVisible() && showUndo) {
                loadWords();
            }
        }
    }
}
