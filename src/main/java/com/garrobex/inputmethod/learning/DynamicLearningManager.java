/*
 * Routes words picked from suggestions to either a work-profile or a local learning handler, and
 * keeps the work profile's model files in step with this profile. A serial executor runs every
 * background step in the order it was queued: the first copy, later copies or deletions on profile
 * changes, flushes and shutdown. The int state tracks the copy from work: 0 not copied or failed,
 * 1 copy in progress, 2 files ready. The static pendingFiles set is shared with
 * WorkProfileLearningHandler, which deletes those files and empties the set. Receivers handle a
 * request to email the model files and removal of the managed profile.
 */
package com.garrobex.inputmethod.learning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import com.garrobex.inputmethod.core.Candidates;
import com.garrobex.inputmethod.core.NuanceSdkHolder;
import com.garrobex.inputmethod.core.dictionary.contacts.ContactsDictionary.ContactsScope;
import com.garrobex.inputmethod.core.enterprise.FileShareHelper;
import com.garrobex.inputmethod.core.enterprise.ManagedProfileReceiver;
import com.garrobex.inputmethod.core.utils.ExecutorRegistry;
import com.garrobex.inputmethod.core.utils.Logger2;
import com.garrobex.keyboard.R;
import com.garrobex.nuanceshim.NuanceSDK;

import java.util.ArrayList;
import java.util.HashSet;

// Routes learned words to the active work or local handler and copies the work model files once the hybrid agent is available.

public class DynamicLearningManager implements ManagedProfileReceiver.ProfileStateListener, NuanceSDK.CallbackHandler {
    private static final String logTag = "b";

    private static final String DYNAMIC_LEARNING_EXECUTOR = "dynamic_learning_executor";
    private static final String EMAIL_INTENT =
            "com.garrobex.inputmethod.swiftkey.DynamicLearningManager.EMAIL_INTENT";

    /**
     * Names of the model files that are copied from work, mailed and later deleted. It is static,
     * so all managers share it. Being a set, adding the same path twice keeps one entry.
     */
    static HashSet<String> pendingFiles = new HashSet<>();

    private final Context context;
    private final LearningHandler localHandler;
    private ManagedProfileReceiver enterpriseManager;
    private LearningHandler workHandler;
    // explicit learning is on by default
    private boolean dynamicLearning = true;
    // context receivers
    private BroadcastReceiver profileRemovedReceiver = null;
    // email receiver
    private final BroadcastReceiver emailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendModelEmail();
        }
    };
    /**
     * Only 0, 1 and 2 are assigned. startWorkCopy moves 0 to 1, and its callback moves 1 to 2, or
     * back to 0 on failure. clearWorkModels moves 2 back to 0.
     */
    private int state = 0;

    public DynamicLearningManager(Context context) {
        this.context = context;
        NuanceSdkHolder.getSdk().setCallbackHandler(this);
        localHandler = new LocalLearningHandler(context);
        enterpriseManager = new ManagedProfileReceiver(context, this);
        workHandler = new WorkProfileLearningHandler(context, enterpriseManager);

        // register email triggered intent filter
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The overload that takes the export flag exists only from API 33. The flag keeps
            // other apps from sending this intent.
            this.context.registerReceiver(emailReceiver, new IntentFilter(EMAIL_INTENT),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(emailReceiver, new IntentFilter(EMAIL_INTENT));
        }
        // start pulling the work model files in the background
        ExecutorRegistry.getSerialExecutor(DYNAMIC_LEARNING_EXECUTOR).execute(new Runnable() {
            @Override
            public void run() {
                startWorkCopy(context);
            }
        });
    }

    public void setDynamicLearning(boolean dynamicLearning) {
        this.dynamicLearning = dynamicLearning;
        // Explicit learning is the opposite of dynamic learning, so turning one on turns the other
        // off in the SDK.
        NuanceSdkHolder.getSdk().setIsExplicitLearning(!dynamicLearning);
    }

    // check if the work model files are ready
    public boolean isReady() {
        return state == 2;
    }

    // check if any handler is active
    private LearningHandler activeHandler() {
        // The work handler wins whenever it is active. The local handler is used only when the
        // work one is missing or inactive. With neither active, the word is not learned.
        if (workHandler != null && workHandler.active) {
            return workHandler;
        }
        if (localHandler != null && localHandler.active) {
            return localHandler;
        }
        return null;
    }

    @Override
    public void onStateChanged(ManagedProfileReceiver.ProfileState state) {
        switch (state) {
            case DISABLED:
                // work profile disabled. remove the work model files
                ExecutorRegistry.getSerialExecutor(DYNAMIC_LEARNING_EXECUTOR).execute(new Runnable() {
                    @Override
                    public void run() {
                        clearWorkModels();
                    }
                });
                break;
            case ENABLED:
                // copy the work model files
                ExecutorRegistry.getSerialExecutor(DYNAMIC_LEARNING_EXECUTOR).execute(new Runnable() {
                    @Override
                    public void run() {
                        startWorkCopy(context);
                    }
                });
                break;
            default:
                break;
        }
    }

    private void disableWorkHandler() {
        if (workHandler != null && workHandler.active) {
            this.workHandler.active = false;
        }
    }

    private void stopHandlers() {
        localHandler.deactivate();
        if (workHandler != null) {
            workHandler.deactivate();
        }
    }

    public void flushPending() {
        // try to flush the dynamic model file and copy it over the work
        ExecutorRegistry.getSerialExecutor(DYNAMIC_LEARNING_EXECUTOR).execute(new Runnable() {
            @Override
            public void run() {
                // The state is checked when the task runs, not when it is queued, so nothing is
                // flushed until the copy from work has finished.
                if (state == 2 && workHandler != null && workHandler.active) {
                    workHandler.flush();
                }
            }
        });
    }

    public void shutdown() {
        // The callback is cleared first so the SDK stops calling into this manager while it shuts
        // down.
        NuanceSdkHolder.getSdk().setCallbackHandler(null);
        flushPending();
        // After the queued flush, which needs the work handler still active.
        ExecutorRegistry.getSerialExecutor(DYNAMIC_LEARNING_EXECUTOR).execute(new Runnable() {
            @Override
            public void run() {
                stopHandlers();
            }
        });
        // ending enterprise action.
        enterpriseManager.unregister();

        // unregister filters
        if (profileRemovedReceiver != null) {
            context.unregisterReceiver(profileRemovedReceiver);
            profileRemovedReceiver = null;
        }
        // unregister email filter
        if (emailReceiver != null) {
            context.unregisterReceiver(emailReceiver);
        }
    }

    /*
    *   Add the suggestion as a learned word.
    *   The param 'force' overrides the dynamicLearning setting; if it is set, the word is learned regardless.
    *   Otherwise the SDK is cleared.
    */
    public void learnWordForced(Candidates.SuggestionEntry suggestionEntry, boolean force) {
        // Example: with dynamic learning off and force true, the word is learned. With force
        // false, or a null entry, the SDK is cleared instead.
        if (suggestionEntry != null && (dynamicLearning || force)) {
            addWordToHandler(suggestionEntry);
        } else {
            NuanceSdkHolder.getSdk().clear();
        }
    }

    public void learnWord(Candidates.SuggestionEntry focus) {
        learnWordForced(focus, false);
    }

    public void learnContacts(final String[] words, final ContactsScope scope) {
        if (!dynamicLearning) {
            return;
        }

        // Lists over 500 words go to the background executor. Lists of 500 or fewer are added at
        // once on the caller's thread.
        if (words.length > 500) {
            // put it into the background
            ExecutorRegistry.getSerialExecutor(DYNAMIC_LEARNING_EXECUTOR).execute(new Runnable() {
                @Override
                public void run() {
                    addContactsWords(words, scope);
                }
            });
        } else {
            addContactsWords(words, scope);
        }
    }

    private void addWordToHandler(Candidates.SuggestionEntry focus) {
        LearningHandler handler = activeHandler();
        if (handler != null) {
            handler.learnWord(focus);
        }
    }

    private void addContactsWords(String[] words, ContactsScope scope) {
        // ALL uses the single-argument overload. Any other scope passes whether the scope is WORK.
        if (scope == ContactsScope.ALL) {
            NuanceSdkHolder.getSdk().addContactsWords(words);
        } else {
            NuanceSdkHolder.getSdk().addContactsWords(words, scope == ContactsScope.WORK);
        }
    }

    private void startWorkCopy(Context context) {
        // Only state 0 starts a copy, so a copy in progress (1) or finished (2) is not repeated by
        // a later ENABLED or by the constructor.
        if (state != 0) return;
        try {
            if (FileShareHelper.isHybridAgentAccessible(context)) {
                state = 1;
                // Files named in pendingFiles are fetched when there are any. Otherwise the single
                // default work model file is fetched.
                enterpriseManager.copyFilesFromWork(context, "nuance",
                        pendingFiles.size() > 0 ? pendingFiles.toArray(new String[0]) : new String[]{"alphadlm_work.bin"},
                        new ManagedProfileReceiver.ShareResultCallback() {
                            @Override
                            public void onResult(ManagedProfileReceiver.ShareResult result, String location) {
                                if (result == ManagedProfileReceiver.ShareResult.RESULT_OK || result ==
                                        ManagedProfileReceiver.ShareResult.RESULT_FILE_NOT_FOUND) {
                                    // success or no work model files found are both successful. respect this and set it to ready
                                    state = 2;
                                } else {
                                    Logger2.error(logTag, "Failed to copy work model files.");
                                    // Going back to 0 lets the next ENABLED event try the copy
                                    // again.
                                    state = 0;
                                }
                            }
                        });
            } else {
                Logger2.error(logTag, "Hybrid Agent is not Available");
                state = 0;
            }
        } catch (Exception e) {
            Logger2.errorWithThrowable(logTag, e, "Failed to copy work model files");
            state = 0;
        }
    }

    // register a receiver for the removal of the managed profile
    private void registerProfileReceiver() {
        // The receiver is registered at most once at a time. After handling a removal, it
        // unregisters itself and clears the field, so a later call can register it again.
        if (profileRemovedReceiver != null) {
            return;
        }
        profileRemovedReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if (Intent.ACTION_MANAGED_PROFILE_REMOVED.equals(action)) {
                            // The cleanup runs on the serial executor, so it comes after any copy
                            // or flush already queued.
                            ExecutorRegistry.getSerialExecutor(DYNAMIC_LEARNING_EXECUTOR)
                                    .execute(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    clearWorkModels();
                                                }
                                            });
                            // handled this, so remove the receiver
                            DynamicLearningManager.this.context.unregisterReceiver(
                                    profileRemovedReceiver);
                            profileRemovedReceiver = null;
                        }
                    }
                };

        context.registerReceiver(
                profileRemovedReceiver, new IntentFilter(Intent.ACTION_MANAGED_PROFILE_REMOVED));
    }

    /**
     * Deletion happens only once the files are ready (state 2). A copy still in flight is left
     * alone.
     */
    private synchronized void clearWorkModels() {
        if (state == 2) {
            // delete the cached work model files
            WorkProfileLearningHandler.clearCachedModels(this.context);
            // clear the reference
            workHandler = null;
            // re-initialise the copy
            state = 0;
        }
    }

    private void sendModelEmail() {
        ExecutorRegistry.getSerialExecutor(DYNAMIC_LEARNING_EXECUTOR).execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<Uri> uriList = new ArrayList<Uri>();
                // get all dynamic model files
                for (String modelFileName : NuanceSDK.DYNAMIC_MODEL_FILE_ARRAY) {
                    // A shared URI is added for each dynamic model file the SDK lists, whatever
                    // the state.
                    uriList.add(
                            FileShareHelper.getSharedFileUri(
                                    context, "nuance", modelFileName));
                }

                if (state == 2) {
                    // add current work models files
                    for (String filename : pendingFiles) {
                        uriList.add(FileShareHelper.getSharedFileUri(
                                context, "nuance", filename));
                    }
                } // if not state ready. there is no work model file to bundle

                ArrayList<String> extraText = new ArrayList<>();
                extraText.add(context.getString(R.string.language_model_email_intent_body));

                Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("text/xml");
                // The read grant lets the chosen app open the content URIs in EXTRA_STREAM.
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.language_model_email_intent_subject));
                emailIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                Intent share = Intent.createChooser(emailIntent, context.getString(R.string.language_model_email_intent_action));
                // NEW_TASK is needed because the chooser is started from a context that is not an
                // activity.
                share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(share);
            }
        });
    }

    // control the selection between work handler and local handler.
    @Override
    public void onManagedProfileStateChanged(boolean isEnabled) {
        if (isEnabled) {
            // The check for an inactive handler means the DLM path is recorded and the receiver
            // registered only when the handler first turns active, not on repeated enabled events.
            if (workHandler != null && !workHandler.active) {
                workHandler.active = true;
                // remember the DLM file for the email extraction later
                pendingFiles.add(NuanceSdkHolder.getSdk().getDLMFilePath());
                registerProfileReceiver();
            }
        } else {
            // profile disconnected
            disableWorkHandler();
            // The local handler is not turned off on enable, since activeHandler already prefers
            // an active work handler.
            localHandler.active = true;
            // the work profile data is kept
        }
    }
}
