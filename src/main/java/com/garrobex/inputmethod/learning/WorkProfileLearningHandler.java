/*
 * Learning handler for the work profile. Its flush first runs the shared flush, then, if the SDK
 * is managed and can copy its dynamic model file, saves that copy to the work profile through the
 * profile receiver and deletes the temp copy once the result arrives. clearCachedModels deletes
 * the local files listed in DynamicLearningManager.pendingFiles and empties that set.
 */
package com.garrobex.inputmethod.learning;

import android.content.Context;
import android.util.Log;

import com.garrobex.inputmethod.core.NuanceSdkHolder;
import com.garrobex.inputmethod.core.enterprise.ManagedProfileReceiver;
import com.garrobex.nuanceshim.NuanceSDK;

import java.io.File;

// Learning handler for the work profile; flushing copies the dynamic model file to the work profile.
public class WorkProfileLearningHandler extends LearningHandler {
    protected static final String logTag = "c";
    private ManagedProfileReceiver enterpriseManager;

    public WorkProfileLearningHandler(Context context, ManagedProfileReceiver enterpriseManager) {
        super(context);
        this.enterpriseManager = enterpriseManager;
    }

    @Override
    protected void flush() {
        super.flush();
        final NuanceSDK sdk = NuanceSdkHolder.getSdk();
        // copyDLMFile is only tried when the SDK is managed. If either check fails, nothing is
        // saved and an error is logged.
        if (sdk.isManaged() && sdk.copyDLMFile()) {
            final String dlmPath = sdk.getDLMFilePath();
            enterpriseManager.saveFilesToWork(this.context, sdk.getTempFolderName(), new String[]{dlmPath},
                    new ManagedProfileReceiver.ShareResultCallback() {
                        @Override
                        public void onResult(ManagedProfileReceiver.ShareResult result, String location) {
                            if (result != ManagedProfileReceiver.ShareResult.RESULT_OK) {
                                Log.e(logTag, "Failed to copy dynamic model files to work profile");
                            }

                            // The temp copy is removed whatever the result, so a failed save does
                            // not leave it behind.
                            sdk.removeFileFromTempFolder(dlmPath);
                        }
                    });
        } else {
            Log.e(logTag, "Failed to make a copy of current DLM file.");
        }
    }

    static void clearCachedModels(Context context) {
        File nuanceDir = new File(context.getFilesDir(), "nuance");
        // Each name is resolved under the nuance folder. Names with no file there are skipped.
        for (String filename : DynamicLearningManager.pendingFiles) {
            File file = new File(nuanceDir, filename);
            if (file.exists()) {
                file.delete();
            }
        }
        // Emptying the set makes the next copy from work fall back to the default file name.
        DynamicLearningManager.pendingFiles.clear();
    }
}
