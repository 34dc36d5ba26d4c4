package com.garrobex.inputmethod.core.userdictionary;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.inputmethod.annotations.UsedForTelemetry;
import com.garrobex.inputmethod.core.utils.ListUtils;
import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.keyboard.R;

import java.util.List;

/**
 * Settings list fragment for user dictionary words with multiple selection.
 */
@UsedForTelemetry
public abstract class UserDictionaryMultiSelectListFragment extends ListFragment {

    /**
     * Adapter to pass the words to the list.
     */
    private WordListAdapter<String> wordAdapter;

    /**
     * Handler to communicate with the UI.
     */
    private Handler handler;

    /**
     * The container where the snackbar will be displayed. This is the parent of the list.
     */
    private CoordinatorLayout container;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        final ListView listView = (ListView) view.findViewById(android.R.id.list);
        // The ListView is taken out and the inflated CoordinatorLayout takes its slot, index and
        // layout params. getContainer returns that layout, on which the snackbar is made.
        final ViewGroup listParent = (ViewGroup) listView.getParent();

        final int index = listParent.indexOfChild(listView);
        listParent.removeViewAt(index);

        // attachToRoot is false because addView below does the only attach.
        final CoordinatorLayout listContainer = (CoordinatorLayout) inflater.inflate(R.layout.user_dictionary_words_list_fragment, container, false);
        this.container = listContainer;
        listParent.addView(listContainer, index, listView.getLayoutParams());

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hidden until the first words are posted through the handler.
        setListShown(false);

        // The handler must exist before postWords is called.
        createHandler();
        setHasOptionsMenu(shouldShowMenu());

        final Activity activity = getActivity();
        activity.getActionBar().setTitle(getString(getTitleRes()));

        final View view = getView();
        final TextView emptyView = (TextView) view.findViewById(android.R.id.empty);
        emptyView.setText(getEmptyRes());

        final TextView headerView = new TextView(activity);
        headerView.setText(getString(getHeaderRes()));
        // Only the start padding changes; the other sides are kept.
        headerView.setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.settings_subtitle_horizontal_padding),
                                      headerView.getPaddingTop(), headerView.getPaddingEnd(), headerView.getPaddingBottom());
        headerView.setTextColor(ContextCompat.getColor(getActivity(), R.color.font_bright_tertiary));

        wordAdapter = new WordListAdapter<>(getActivity());
        final ListView listView = getListView();
        // The header is added before setListAdapter, which older Android versions require.
        listView.addHeaderView(headerView);
        // Modal multiple choice starts an action mode on long press; the listener below drives it.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setFastScrollEnabled(true);
        listView.setEmptyView(emptyView);

        setupMultiChoice(listView);

        setListAdapter(wordAdapter);

        TextView text = (TextView) view.findViewById(R.id.explanation_text);
        text.setText(getString(getExplainRes()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (handler != null) {
            // Drops pending word posts so handleMessage does not update the adapter after
            // destruction.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Sets up the action bar actions for multiple selections in the list.
     *
     * @param listView the list view that contains words.
     */
    private void setupMultiChoice(final ListView listView) {
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(final ActionMode mode, final int position, final long id, final boolean checked) {
                final int selectCount = listView.getCheckedItemCount();
                mode.setTitle(getString(R.string.user_dict_settings_restricted_words_selection, selectCount));
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.execute:
                    case R.id.execute_secondary:
                        // The selection is read before mode.finish(), because ending a modal
                        // action mode clears the checked items.
                        final List<String> selection = ListUtils.getCheckedWords(listView);
                        onItemsAction(selection, item);
                        break;
                }

                // The action mode is finished for every item, handled or not.
                mode.finish();
                return true;
            }

            @Override
            public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
                mode.getMenuInflater().inflate(getMenuRes(), menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(final ActionMode mode) {
            }

            @Override
            public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
                // The menu is not changed after creation.
                return false;
            }
        });
    }

    /**
     * Sets up the channel for UI updates after background actions.
     */
    private void createHandler() {
        // Uses the main looper so the adapter is updated on the UI thread, whatever thread the
        // words callback runs on.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(final Message msg) {
                // msg.obj is expected to be a List<String>, as postWords sends it.
                wordAdapter.setWords((List<String>) msg.obj);
                setListShown(true);
            }
        };
    }

    /**
     * Shows the loading view.
     */
    protected void showLoading() {
        setListShown(false);
    }

    /**
     * Hides the loading view.
     */
    protected void hideLoading() {
        setListShown(true);
    }

    /**
     * Posts the words to the adapter.
     *
     * @param words the words to post to the list.
     */
    protected void postWords(final List<String> words) {
        final Message msg = new Message();
        msg.obj = words;
        handler.sendMessage(msg);
    }

    /**
     * Removes the specified words from the list.
     *
     * @param words the words to remove from the list.
     */
    protected void removeWords(final List<String> words) {
        wordAdapter.removeWords(words);
    }

    /**
     * Marks the selected words in the list.
     *
     * @param words the words to select.
     */
    protected void selectWords(final List<String> words) {
        wordAdapter.markSelected(words);
    }

    /**
     * Clears selected words.
     */
    protected void clearSelection() {
        wordAdapter.clearSelection();
    }

    /**
     * Gets the container which includes the list and the snackbar.
     */
    protected View getContainer() {
        return container;
    }

    @Override
    public void onPause() {
        super.onPause();

        KeyboardTelemetry.logFragmentPaused(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        KeyboardTelemetry.logFragmentResumed(this);
    }

    /**
     * Override in subclass to provide the title of the list.
     */
    abstract int getTitleRes();

    /**
     * Override in subclass to provide the action for the execution of the menu items. This can be showing an undo
     * snackbar, or doing a particular task with the selected items.
     *
     * @param selection The selected words in the list at the time of execution.
     * @param item      The item that has been selected with the user action.
     */
    abstract void onItemsAction(List<String> selection, MenuItem item);

    /**
     * Override in subclass to provide the header text view title to be shown in the list.
     */
    abstract int getHeaderRes();

    /**
     * Override in subclass to provide the text view title to be shown when the list is empty.
     */
    abstract int getEmptyRes();

    /**
     * Override in subclass to provide the explanation text shown with the list.
     */
    abstract int getExplainRes();

    /**
     * Override in subclass to provide whether the list should show its menu.
     */
    abstract boolean shouldShowMenu();

    /**
     * Override in subclass to provide the menu resource that the list shows on multiple selections.
     */
    abstract int getMenuRes();

}
