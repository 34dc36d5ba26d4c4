/*
 * Asks whether a language pack may be downloaded over a metered network, taking the locale and
 * byte size from the launching intent and rebuilding the prompt on every resume. Each button
 * records its choice through DownloadPolicy and then closes the activity. The deny button may
 * first show a SuppressDownloadDialog, and this activity then closes only when that dialog reports
 * its dismissal through onDismissed().
 */
package com.garrobex.inputmethod.languagepack;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garrobex.inputmethod.core.utils.DeviceUtils;
import com.garrobex.inputmethod.core.utils.LocaleUtils2;
import com.garrobex.keyboard.R;

import java.util.Locale;

/** Dialog box that asks the user whether they want to download a
 * language pack over a metered network.
 */
public final class DownloadOverMeteredDialog extends Activity implements SuppressDownloadDialog.DismissListener {
    private final static String TAG = "DOMD";

    private Locale selectedLocale;

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();

        Intent intent = getIntent();
        String localeText = intent.getStringExtra("locale");
        // A missing "size" extra yields 0, which the prompt shows as 0 MB.
        long size = intent.getIntExtra("size", 0);

        // The layout is inflated again on each resume, so button visibility is reset before
        // showPrompt() hides the buttons that do not apply.
        setContentView(R.layout.download);
        showPrompt(localeText, size);
    }

    // Keep the newest intent so that onResume() shows its locale and size.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    private void showPrompt(String localeText, long size) {
        if (DeviceUtils.isGoogleServicesDisabled()) {
            findViewById(R.id.wifi_only_button).setVisibility(View.GONE);
        } else {
            findViewById(R.id.deny_button).setVisibility(View.GONE);
            findViewById(R.id.wifi_only_checkbox).setVisibility(View.GONE);
        }

        // Bytes become binary megabytes: for example, 1800000 / 1048576 gives about 1.72.
        float sizeMB = size / (1024.0f * 1024.0f);

        String promptText = getString(R.string.should_download_over_metered_prompt);

        selectedLocale = LocaleUtils2.parseLocale(localeText);
        // A locale that fails to parse leaves selectedLocale null and puts an empty name into the
        // prompt.
        String name = selectedLocale == null ? "" : selectedLocale.getDisplayName();

        TextView view = (TextView)findViewById(R.id.download_prompt);

        // The string resource is a format taking the locale name and then the size, and its result
        // is rendered as HTML.
        view.setText(Html.fromHtml(String.format(promptText, name, sizeMB)));
    }

    public void onClickDeny(View view) {
        Log.i(TAG, "onClickDeny");

        // Denying turns off both metered and wifi downloads.
        DownloadPolicy.setDownloadOverMetered(this, false);
        DownloadPolicy.setDownloadOverWifi(this, false);

        boolean shownOptoutPrompt = false;
        if (DeviceUtils.isGoogleServicesDisabled()) {
            int i = incrementDeniedCount();
            // The opt-out dialog appears on every third denial (3, 6, 9, ...). Because the count
            // stops at 1000 and 1000 % 3 is 1, it is not offered again once the cap is reached.
            if (i > 0 && i % 3 == 0) {
                SuppressDownloadDialog dialog = new SuppressDownloadDialog();
                dialog.setDismissListener(this);
                dialog.show(getFragmentManager(), "SuppressDownloadDialog");
                shownOptoutPrompt = true;
            }
        }

        // While the opt-out dialog is showing, the activity stays open until onDismissed() runs.
        if (!shownOptoutPrompt) {
            finish();
        }
    }

    public void onClickDownload(View view) {
        DownloadPolicy.setDownloadOverMetered(this, true);

        // The wifi checkbox is only shown when Google services are
        // disabled; otherwise downloads over wifi are allowed.
        boolean allowWifi = true;
        if (DeviceUtils.isGoogleServicesDisabled()) {
            CheckBox checkbox = (CheckBox) findViewById(R.id.wifi_only_checkbox);
            allowWifi = checkbox.isChecked();
            Log.i(TAG, "onClickDownload, allowWifi=" + allowWifi);
        }
        DownloadPolicy.setDownloadOverWifi(this, allowWifi);
        // A download starts only if the current network is allowed and a pack exists for the
        // locale. Otherwise promptForDictionary may show a toast or notification instead.
        if (DownloadPolicy.promptForDictionary(this, selectedLocale)) {
            LanguagePackManager.getInstance(this).startDownload(selectedLocale);
        }
        finish();
    }

    public void onClickAllowWifiOnly(View view) {
        Log.i(TAG, "onClickAllowWifiOnly");

        DownloadPolicy.setDownloadOverMetered(this, false);
        DownloadPolicy.setDownloadOverWifi(this, true);
        // The result is ignored here, so this button only stores the preferences and may notify
        // the user.
        DownloadPolicy.promptForDictionary(this, selectedLocale);
        finish();
    }

    private int incrementDeniedCount() {
        final SharedPreferences preferences = LangPackPreferences.getPreferences(this);
        int result = preferences.getInt("downloadOverMeteredDialogDenied", 0) + 1;
        if (result > 1000) {
            result = 1000;
        }
        preferences.edit().putInt("downloadOverMeteredDialogDenied", result).apply();
        return result;
    }

    /** Called when the SuppressDownloadDialog is dismissed. */
    @Override
    public void onDismissed() {
        finish();
    }
}
