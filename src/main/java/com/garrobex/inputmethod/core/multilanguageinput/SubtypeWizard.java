/*
 * Lets the user pair a primary language with a supporting language, or view an existing pairing
 * and delete it. The spinners are run by SubtypeSpinnerController. Because the instance is
 * retained, a recreated view gets a controller that copies the old one's mode and selection.
 * Inside a PreferenceActivity the wizard ends through finishPanel, which returns code 10 or 13 to
 * the settings list. Any other host must implement WizardResultListener and receives a result
 * string instead. Back presses arrive as local "BACK_PRESSED" broadcasts and go through
 * confirmExit, which either closes the activity or asks whether to discard the choice.
 */
package com.garrobex.inputmethod.core.multilanguageinput;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garrobex.inputmethod.annotations.UsedForTelemetry;
import com.garrobex.inputmethod.core.utils.DialogThemeUtils;
import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.keyboard.R;

/**
 * Fragment that lets the user combine a primary language with a supporting language.
 */
@UsedForTelemetry
public class SubtypeWizard extends Fragment
{
    /**
     * Result callback for host activities that are not a PreferenceActivity.
     */
    public interface WizardResultListener {
        public void onWizardResult(String result);
    }

    /**
     * Equals the class's fully qualified name, the same string SubtypeWizard.class.getName()
     * gives.
     */
    public static final String FRAGMENT_NAME = "com.garrobex.inputmethod.core.multilanguageinput.SubtypeWizard";

    private View contentView;
    /**
     * Null until the first onCreateView, which is why onCreateOptionsMenu checks it before use.
     */
    private SubtypeSpinnerController presenter;
    private boolean hasPendingChanges = false;

    //BroadcastReceiver for handling BACK_PRESSED broadcasts.
    BroadcastReceiver backPressedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onCreate and unregistered in onDestroy, so the receiver lives as long
            // as the fragment.
            confirmExit();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);

    //Registering BroadCastReceiver
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
            backPressedReceiver, new IntentFilter("BACK_PRESSED"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        contentView = inflater.inflate(R.layout.multi_language_setup_wizard, null);

        // contentView must already be inflated, because the controller constructors look up the
        // spinners in it.
        presenter = createPresenter();

        hasPendingChanges = false;

        Activity activity = getActivity();
        // Fills and preselects the spinners before the view is returned.
        presenter.setUp();

        ActionBar actionBar = activity.getActionBar();
        actionBar.setTitle(R.string.multi_language_input_subtype_wizard_title);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        Drawable cancelIcon = getResources().getDrawable(R.drawable.ic_item_delete);
        // Tinted white and used as the home indicator, so the home button acts as a cancel
        // control.
        cancelIcon.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(cancelIcon);

        return contentView;
    }

    SubtypeSpinnerController createPresenter() {
        Activity activity = getActivity();

        // With a retained instance the old presenter survives a configuration change, and its mode
        // and selection carry over to the new view.
        return presenter == null ? new SubtypeSpinnerController(contentView, getArguments(), activity.getApplicationContext(), SubtypeStore
                .getInstance(activity)) : new SubtypeSpinnerController(contentView, presenter, activity
                .getApplicationContext(), SubtypeStore.getInstance(activity));
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Tell the framework to create the option menu.
        setHasOptionsMenu(true);
        // Retaining the instance keeps presenter across configuration changes for createPresenter
        // to copy.
        setRetainInstance(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Delete and save share item id 1; onOptionsItemSelected branches on the mode to tell them
        // apart.
        if (presenter != null && presenter.isReadOnly()) {
            menu.add(Menu.NONE, 1, 0, R.string.user_dict_settings_delete)
                    .setIcon(R.drawable.ic_delete_white_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                            | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        else {
            menu.add(Menu.NONE, 1, 0, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                    | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == 1)
        {
            if (presenter.isReadOnly()) {
                // Result 13 tells the settings list to refresh.
                if (presenter.deleteSelection()) {
                    finishPanel(13);
                }
                else {
                    // When nothing was removed, the panel is left through the back action without
                    // a result code.
                    getActivity().onBackPressed();
                }
            }

            else {
                save();
            }

            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            // Hosts other than PreferenceActivity are answered at once with an empty result; a
            // PreferenceActivity host goes through confirmExit.
            if (!(getActivity() instanceof PreferenceActivity)) {
                finishWithResult("");
                return true;
            }
            else {
                confirmExit();
            }

        }
        return false;
    }


    private void finishPanel(int resultCode) {
        // Does nothing outside a PreferenceActivity; finishWithResult covers the other hosts, so
        // exactly one of the two acts.
        if (getActivity() instanceof PreferenceActivity) {
            ((PreferenceActivity) getActivity()).finishPreferencePanel(this, resultCode, null);
        }
    }

    private void finishWithResult(String value) {
        // The host must implement WizardResultListener, or the cast throws ClassCastException.
        if (!(getActivity() instanceof PreferenceActivity)) {
            ((WizardResultListener)getActivity()).onWizardResult(value);
        }
    }


    void showAlreadyExistsToast() {
        Context context = getActivity();
        Resources res = context.getResources();
        String message = res.getString(R.string.multi_language_input_already_exist_toast);
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, message, duration);
        toast.show();
    }

    void showInvalidSelectionToast() {
        Context context = getActivity();
        Resources res = context.getResources();
        String message = res.getString(R.string.multi_language_input_invalid_selection_toast);
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, message, duration);
        toast.show();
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

    @Override
    public void onDestroy() {
        // Balances the registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                backPressedReceiver);
        Log.i("Subtype", " LocalBroadcastManager unregister in OnDestroy");
        super.onDestroy();
    }
    /**
     * Handle showing discard dialog
     */
    public AlertDialog createDiscardDialog(){

        // Cancel only dismisses, Discard finishes the whole host activity, and Save runs the same
        // path as the save menu item.
        AlertDialog.Builder builder = new AlertDialog.Builder(DialogThemeUtils.wrapWithDialogTheme(getActivity()));

        builder
                .setMessage(R.string.discard_event_changes)
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Leave without saving
                        getActivity().finish();
                    }
                })
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        save();
                    }
                });

        return builder.create();
    }
    public void confirmExit() {
        // With no supporting locale there is no choice to lose, so the activity is closed directly
        // unless it is already finishing.
        if (!presenter.hasSupportingLocale()) {
            if (!getActivity().isFinishing()) {
                getActivity().finish();
            }
        }
        else {
            createDiscardDialog().show();
        }
    }

    public void save() {
        // 10 means added, 12 means already present, and 11 means no supporting locale, as returned
        // by SubtypeSpinnerController.buildSelection.
        int result = presenter.buildSelection();

        if (result == 10) {
            // Both calls run, but only the one that matches the host type acts; the result is the
            // saved entry in serialized form.
            finishPanel(10);
            finishWithResult(SubtypePreferences.serializeEntry(presenter.getSelection()));
        }
        else if (result == 12) {
            // Inside a PreferenceActivity the panel stays open after the toast, because
            // finishWithResult does nothing there.
            showAlreadyExistsToast();
            finishWithResult("");
        }
        else if (result == 11) {
            // As with a duplicate, only a non-PreferenceActivity host is sent a result; the panel
            // otherwise stays open.
            showInvalidSelectionToast();
            finishWithResult("");
        }
    }
}
