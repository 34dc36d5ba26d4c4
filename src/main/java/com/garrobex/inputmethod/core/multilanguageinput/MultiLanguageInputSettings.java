/*
 * Shows the user's saved multi-language keyboard entries in a list and opens SubtypeWizard as a
 * preference panel to add a new entry or view an existing one. On activity creation it reads the
 * entries from default shared preferences, shows them and loads them into the shared SubtypeStore
 * singleton. On resume it reloads the list from that store, because the wizard adds and removes
 * entries in the same store. When the wizard panel finishes with result 10 (saved) or 13
 * (deleted), the store's entries are passed to SubtypePreferences.updateEntries and the list is
 * refreshed. After a save, the user is offered the system locale settings and, on return, an
 * activate dialog that opens the input method picker after a short delay; onDestroy drops the
 * store singleton.
 */
package com.garrobex.inputmethod.core.multilanguageinput;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.inputmethod.annotations.UsedForTelemetry;
import com.garrobex.inputmethod.core.utils.InputMethodUtils;
import com.garrobex.inputmethod.core.utils.DialogThemeUtils;
import com.garrobex.inputmethod.core.utils.WeakHandler;
import com.garrobex.inputmethod.core.InputMethodHelper;
import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.keyboard.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment shows the Multi Language Input Settings Screen.
 */
@UsedForTelemetry
public class MultiLanguageInputSettings extends ListFragment
{
    /*
     * Constants used for handling messages in the Handler
     */
    private static final int SHOW_IME_PICKER = 0;

    /**
     * Refilled wholesale by setSubtypes, so it always holds exactly the list most recently passed
     * in.
     */
    private SubtypeListAdapter<SubtypeEntry> adapter;

    /**
     * The same singleton instance that SubtypeWizard and its controller use, so their adds and
     * removes are visible here through getSelectedEntries.
     */
    private SubtypeStore subtypeStore;

    /**
     * Retain true if the activate dialog is pending.
     */
    private boolean pendingActivateDialog;

    /**
     * Holds the fragment only through WeakHandler, so a queued message does not keep it alive;
     * getOwner returns null once it is gone.
     */
    private final DelayedActionHandler handler = new DelayedActionHandler(this);

    public static final class DelayedActionHandler extends WeakHandler<MultiLanguageInputSettings> {
        /**
         * 50 ms between the activate dialog's positive click and the picker being shown.
         */
        private final int delayMillis = 50;

        public DelayedActionHandler(MultiLanguageInputSettings owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            // The fragment may have been released while the message waited; in that case the
            // message is dropped.
            MultiLanguageInputSettings owner = getOwner();
            if (owner == null) {
                return;
            }

            switch (msg.what) {
                case SHOW_IME_PICKER: {
                    owner.showInputMethodPicker();
                    break;
                }
            }
        }

        public void scheduleInputMethodPicker() {
            // Called from the activate dialog's click handler right after dismiss(), so the picker
            // opens about 50 ms later, once the dialog is gone.
            sendMessageDelayed(obtainMessage(SHOW_IME_PICKER), delayMillis);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.multi_language_input_main, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        InputMethodUtils.init(getActivity());

        // Returns the existing store if there is one; otherwise a new store is built from this
        // input method's declared subtypes.
        subtypeStore = SubtypeStore.getInstance(getActivity());

        // Tell the framework to create the option menu.
        setHasOptionsMenu(true);

        // The layout must contain a TextView with android.R.id.empty; the ListView shows it
        // whenever the adapter has no items.
        TextView emptyView = (TextView) getView().findViewById(android.R.id.empty);
        emptyView.setText(R.string.multi_language_input_empty_screen);

        ListView listView = getListView();
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setTitle(R.string.multi_language_input_settings_screen_title);
        // Null restores the theme's default up indicator; SubtypeWizard replaces it with a tinted
        // delete icon on the same action bar.
        actionBar.setHomeAsUpIndicator(null);

        adapter = new SubtypeListAdapter<>(getActivity());
        listView.setAdapter(adapter);
        listView.setFastScrollEnabled(true);
        listView.setEmptyView(emptyView);

        // Saved preferences are the starting point. setEntries ignores a null or empty list, so
        // with nothing saved the store keeps whatever selection it already held.
        ArrayList<SubtypeEntry> subtypes = SubtypePreferences.readSubtypes(PreferenceManager.getDefaultSharedPreferences(getActivity()));
        setSubtypes(subtypes);
        subtypeStore.setEntries(subtypes);

        // Cleared on creation so the activate dialog only appears after the enable dialog's
        // positive button in this instance.
        pendingActivateDialog = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reads the store, not preferences: after the wizard returns, the store already reflects
        // its add or delete.
        setSubtypes(subtypeStore.getSelectedEntries());

        // The flag is set just before the locale settings activity starts. The first resume after
        // returning shows the activate dialog once and clears the flag.
        if (pendingActivateDialog) {
            createActivateDialog().show();
            pendingActivateDialog = false;
        }

        KeyboardTelemetry.logFragmentResumed(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        KeyboardTelemetry.logFragmentPaused(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // With the singleton gone, the next getInstance rebuilds the locale list from
        // InputMethodInfo and starts with an empty selection until setEntries runs.
        SubtypeStore.reset();
    }

    /**
     * Value 10 is the code SubtypeWizard passes to finishPanel after a successful save.
     */
    private final static int REQUEST_SHOW_ACTIVATE_KEYBOARD_DIALOG = 10;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The wizard was started with this fragment as its result target, so the code it passes to
        // finishPanel arrives here as resultCode; requestCode is not checked.
        if (resultCode == REQUEST_SHOW_ACTIVATE_KEYBOARD_DIALOG) {
            // A new entry was saved in SubtypeWizard

            boolean usesSystemLanguage = SubtypePreferences.isUsingSystemLanguage(getActivity());

            // The dialog message depends on whether the system language is in use.
            int textId = usesSystemLanguage ?
                    R.string.multi_language_input_enable_subtype_toggle_use_system_language_dialog_message :
                    R.string.multi_language_input_enable_subtype_dialog_message;

            createEnableDialog(textId).show();

            // The store was already updated and written to preferences by the wizard's controller
            // before the panel finished.
            ArrayList<SubtypeEntry> subtypes = subtypeStore.getSelectedEntries();

            SubtypePreferences.updateEntries(InputMethodHelper.getInstance(), getActivity().getResources(), subtypes);

            // Refresh list
            setSubtypes(subtypes);
        }

        else if (resultCode == 13) {
            // An entry was deleted in SubtypeWizard

            ArrayList<SubtypeEntry> subtypes = subtypeStore.getSelectedEntries();

            // Code 13 comes from a successful delete. The entries get the same update as after a
            // save, but no enable dialog is shown.
            SubtypePreferences.updateEntries(InputMethodHelper.getInstance(), getActivity().getResources(), subtypes);

            // Refresh list
            setSubtypes(subtypes);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Item id 1 is matched in onOptionsItemSelected. The flags put the item in the action bar
        // with its title when there is room.
        menu.add(Menu.NONE, 1, 0, R.string.user_dict_settings_add_menu_title)
                .setIcon(R.drawable.ic_menu_add_white)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == 1)
        {
            // A null entry opens the wizard in add mode (mode 1).
            showSubtypeWizard(null);
            return true;
        }

        return false;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        Object item = l.getItemAtPosition(position);

        if (item == null) {
            return;
        }

        // An existing entry opens the wizard in mode 0, which SubtypeSpinnerController treats as
        // read only with a delete action.
        showSubtypeWizard((SubtypeEntry)item);
    }

    /**
     * Starts the SubtypeWizard fragment as a panel.
     *
     * @param item Selected subtype, null if add button was pressed.
     */
    private void showSubtypeWizard(SubtypeEntry item) {
        Bundle args = new Bundle();
        // SubtypeSpinnerController reads "mode" and "locales" back from these arguments.
        args.putInt("mode", item == null ? 1 : 0);
        // Called with null in add mode; the controller turns the string back into an entry with
        // SubtypePreferences.parseEntry.
        args.putString("locales", SubtypePreferences.serializeEntry(item));

        ((PreferenceActivity) getActivity()).startPreferencePanel(SubtypeWizard.class.getName(), args, R.string.user_dict_settings_add_dialog_title, null,
                this, 0);
    }

    /**
     * Sets the items in the ListView.
     *
     * @param items entries to show
     */
    private void setSubtypes(List<SubtypeEntry> items) {
        // Clear first so the list shows exactly the given entries in their given order, with no
        // leftovers.
        adapter.clear();
        adapter.addAll(items);
    }

    /**
     * Creates an enable keyboard confirmation dialog
     *
     * @param textId ID of String resource to use for the dialog body.
     *
     * @return new instance of enable dialog
     */
    private AlertDialog createEnableDialog(int textId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DialogThemeUtils.wrapWithDialogTheme(getActivity()));
        builder
            .setTitle(R.string.multi_language_input_enable_subtype_dialog_title)
            .setMessage(textId)
            .setNegativeButton(R.string.multi_language_input_enable_subtype_dialog_negative_button, null)
            .setPositiveButton(R.string.multi_language_input_enable_subtype_dialog_positive_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Sets the flag after starting the settings activity, so onResume shows the
                    // activate dialog when the user comes back.
                    startActivity(SubtypePreferences.getLocaleSettingsIntent());
                    pendingActivateDialog = true;
                }
            });

        return builder.create();
    }

    /**
     * Creates a keyboard activation confirmation dialog.
     *
     * @return new instance of activate dialog
     */
    private AlertDialog createActivateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DialogThemeUtils.wrapWithDialogTheme(getActivity()));
        builder
            .setTitle(R.string.multi_language_input_activate_subtype_dialog_title)
            .setMessage(R.string.multi_language_input_activate_subtype_dialog_message)
            .setNegativeButton(R.string.multi_language_input_enable_subtype_dialog_negative_button, null)
            .setPositiveButton(R.string.multi_language_input_activate_subtype_dialog_positive_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismissed first so the picker, queued for 50 ms later, does not open under
                    // the dialog.
                    dialog.dismiss();
                    handler.scheduleInputMethodPicker();
                }
            });

        return builder.create();
    }

    private void showInputMethodPicker() {
        // Asks the system InputMethodManager for its keyboard chooser.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showInputMethodPicker();
    }
}
