package com.garrobex.basl;

import android.content.Context;

import com.garrobex.nuanceshim.NuanceSDK;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Provides the learned words through {@link #getLearnedWords(LearnedWordsListener, boolean)}.
 */
public final class LearnedWordsUtil {
    private final NuanceSDK mNuanceSDK;
    private final Context mContext;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile LearnedWordsUtil sInstance;


    @VisibleForTesting
    LearnedWordsUtil(NuanceSDK nuanceSDK, Context context, String docPath) {
        Preconditions.checkNotNull(nuanceSDK);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(docPath);

        mNuanceSDK = nuanceSDK;
        mContext = context;
    }

    /**
     * The arguments only matter on the first call; later calls return the existing instance and
     * ignore them.
     */
    public static LearnedWordsUtil getInstance(NuanceSDK nuanceSDK, Context context, String docPath) {
        if (sInstance == null) {
            synchronized (LearnedWordsUtil.class) {
                if (sInstance == null) {
                    sInstance = new LearnedWordsUtil(nuanceSDK, context, docPath);
                }
            }
        }

        return sInstance;
    }

    /**
     * Retrieves the sorted list of learned words on a background thread.
     *
     * @param listener listener to call once the words have been retrieved.
     */
    public void getLearnedWords(final LearnedWordsListener listener, final boolean isWork) {
        Preconditions.checkNotNull(listener);

        // Each call starts a new thread, and the listener runs on it.
        new Thread() {
            @Override
            public void run() {
                List<String> words = getLearnedWords(false, isWork);
                listener.complete(words);
            }
        }.start();
    }

    /**
     * @return the sorted learned words that are not part of the static AUD word set.
     */
    private List<String> getLearnedWords(boolean CVMB_FLAG, boolean isWork) {
        Set<String> tokenizedSet = new HashSet<>();

        Locale defaultLocale = Locale.getDefault();

        if (isWork) {
            tokenizedSet.addAll(mNuanceSDK.getWorkDLMWordsExplicitly());
        } else {
            tokenizedSet.addAll(mNuanceSDK.getDLMWords());
        }

        Set<String> audTokenizedSet = AudWrapper.getAudWordsAsTokenizedStringSet(mContext, CVMB_FLAG, defaultLocale);

        // copy difference to new Set
        Set<String> differenceSet = new HashSet<>(tokenizedSet.size());
        // Words also in the AUD set are dropped, leaving only learned words.
        Sets.difference(tokenizedSet, audTokenizedSet).copyInto(differenceSet);

        // sort difference set
        String[] sortedStringArray = differenceSet.toArray(new String[0]);
        // Sorted in natural String order, which is case-sensitive and not locale-aware.
        Arrays.sort(sortedStringArray);

        // construct returned list
        List<String> returnList = Arrays.asList(sortedStringArray);

        // Arrays.asList gives a fixed-size list, so add or remove by the listener throws
        // UnsupportedOperationException.
        return returnList;
    }
}
