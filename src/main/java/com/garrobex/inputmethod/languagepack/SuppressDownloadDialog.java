/*
 * Shows a yes/no dialog about stopping language-pack download prompts and stores the answer
 * through DownloadPolicy.setShowDownloadPrompt: yes stores false and no stores true. A caller may
 * register a DismissListener before showing it. The listener is told once when the dialog goes
 * away by any route, and then the reference is dropped.
 */
package com.garrobex.inputmethod.languagepack;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garrobex.keyboard.R;

public class SuppressDownloadDialog extends DialogFragment {

    /**
     * Null means no one is waiting, or the callback has already run.
     */
    private DismissListener listener = null;

    public void setDismissListener(DismissListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // AlertDialog closes itself after a button click, so each choice also reaches onDismiss
        // and the listener.
        builder.setMessage(R.string.suppress_download_dialog_message)
            .setPositiveButton(R.string.yes,
                               new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog,
                                                       int id) {
                                       DownloadPolicy.setShowDownloadPrompt(getActivity(),
                                                                            false);
                                   }
                               })
            .setNegativeButton(R.string.no,
                               new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog,
                                                       int id) {
                                       DownloadPolicy.setShowDownloadPrompt(getActivity(),
                                                                            true);
                                   }
                               });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // On Android a cancel is followed by a dismiss, so clearing the field here stops onDismiss
        // from calling the listener a second time.
        if (listener != null) {
            listener.onDismissed();
            listener = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if (listener != null) {
            listener.onDismissed();
            listener = null;
        }
    }

    public interface DismissListener {
        public void onDismissed();
    }

}
