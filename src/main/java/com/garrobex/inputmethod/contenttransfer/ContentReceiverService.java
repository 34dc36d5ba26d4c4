/*
 * Imports word substitutions sent by another app; the intent carries a content URI to a JSON file
 * and a ResultReceiver under "receiver". onHandleIntent opens the URI, readSubstitutionsFile reads
 * it whole as UTF-8, and syncSubstitutions parses it into the SubstitutionManager singleton. The
 * caller hears code 1 once the file opens, then 0 with a count bundle on success or -1 on failure.
 * Intents are handled one at a time on the IntentService worker thread.
 */
package com.garrobex.inputmethod.contenttransfer;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.garrobex.inputmethod.core.utils.Logger2;
import com.garrobex.inputmethod.substitution.SubstitutionManager;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentReceiverService extends IntentService {

    private static final String TAG = "ContentReceiverService";

    /**
     * Reassigned from every handled intent; the rest of onHandleIntent reports through it.
     */
    private ResultReceiver resultReceiver;

    public ContentReceiverService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger2.info(TAG, "Service started!");
        ParcelFileDescriptor wordsSubstFile = null;
        try {
            resultReceiver = (ResultReceiver) intent.getParcelableExtra("receiver");
        } catch (Exception e) {
            Logger2.errorWithThrowable(TAG, e, "Can't retrieve result receiver, word substitution transfer failed.");
            return;
        }

        try {
            // If the URI cannot be opened, -1 is reported and nothing is imported.
            wordsSubstFile = getContentResolver().openFileDescriptor(intent.getData(), "r");
        } catch (FileNotFoundException e) {
            Logger2.errorWithThrowable(TAG, e, "File not found");
            resultReceiver.send(-1, Bundle.EMPTY);
            return;
        }

        // Code 1 tells the caller the file opened and parsing is starting; a final 0 or -1
        // follows.
        resultReceiver.send(1, Bundle.EMPTY);
        Bundle substitution_data = readSubstitutionsFile(wordsSubstFile);
        // Both failure paths return the Bundle.EMPTY instance itself, while success returns a new
        // Bundle holding the count, so this check tells them apart.
        if (substitution_data.equals(Bundle.EMPTY)) {
            resultReceiver.send(-1, Bundle.EMPTY);
        } else {
            resultReceiver.send(0, substitution_data);
        }
    }

    private Bundle readSubstitutionsFile(ParcelFileDescriptor fileDesc) {
        // Stays Bundle.EMPTY for a null descriptor or an IOException, which onHandleIntent treats
        // as failure.
        Bundle result = Bundle.EMPTY;
        if (fileDesc == null) {
            return result;
        }

        FileDescriptor fd = fileDesc.getFileDescriptor();
        FileInputStream inputStream = new FileInputStream(fd);
        try {
            // The whole file is read until end of stream, then decoded as UTF-8.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Reads in 8 KB chunks; for example, a 20,000-byte file can take reads of 8192, 8192
            // and 3616 bytes before read returns -1.
            byte[] chunk = new byte[8192];
            int count;
            while ((count = inputStream.read(chunk)) != -1) {
                buffer.write(chunk, 0, count);
            }
            byte[] data = buffer.toByteArray();
            inputStream.close();

            // Decoding waits for the full read, so multi-byte UTF-8 characters split across chunk
            // boundaries stay intact.
            String dataStr = new String(data, "UTF-8");
            result = syncSubstitutions(dataStr);

        } catch (IOException e) {
            Log.i(TAG, "IO exception: " + e.getMessage());
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.i(TAG, "IO exception: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * The JSON content has the following format:
     *
     *  {
     *    "keyboardSubstitutions": [
     *      <substitution_entry>, <substitution_entry>
     *     ]
     *  }
     *
     * Where <substitution_entry> contains the following three entries:
     *      ["phrase" ,"manualSubstitute", true/false]
     *
     * @param  fileAsString the JSON file in form of a string
     *
     * @return a bundle with the number of substitutions, or Bundle.EMPTY on failure
     */
    private Bundle syncSubstitutions(String fileAsString) {
        Bundle result = Bundle.EMPTY;

        if (TextUtils.isEmpty(fileAsString)) {
            return result;
        }

        SubstitutionManager substitutionManager = SubstitutionManager.getInstance();
        JSONArray substitutionsJSON;
        int numberOfSubstitutions;

        // Entries are added as they parse, so if the third entry is malformed, the first two stay
        // in the manager while the caller still receives failure.
        try {
            JSONObject contentJSONObject = new JSONObject(fileAsString);
            substitutionsJSON = contentJSONObject.getJSONArray("keyboardSubstitutions");
            // The count is the array length taken before the loop, e.g. 4 for a four-entry array,
            // and it is reported only if every entry parses.
            numberOfSubstitutions = substitutionsJSON.length();

            for (int i = 0; i < substitutionsJSON.length(); i++) {
                JSONArray nextEntry = substitutionsJSON.getJSONArray(i);
                String phrase = nextEntry.getString(0);
                String substitute = nextEntry.getString(1);
                // Each entry needs at least three elements; a shorter array makes these getters
                // throw JSONException, which stops the rest of the import.
                boolean enabled = nextEntry.getBoolean(2);

                substitutionManager.addSubstitution(
                        phrase,
                        substitute,
                        enabled);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to sync keyboard substitutions.", e);
            return Bundle.EMPTY;
        }

        result = new Bundle();
        result.putInt("word_substitutions_count", numberOfSubstitutions);
        return result;
    }
}
