/*
 * Keeps the counters and timings for one tutorial. The defuse count, fired count and first-use
 * time are stored in the private "shared_pref" preferences under the prefKey plus a fixed suffix.
 * The session count and the inverted flag live only in memory and restart on each construction.
 * Each increment updates the field and then writes it with apply, so the getters see the new value
 * at once.
 */
package com.garrobex.inputmethod.tutorial;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This class is an abstraction of the information required by TimedTutorial to track the state of a tutorial.
 */
class TutorialState {
    private int sessionsNeeded;
    private int sessionCount;

    private String prefKey;
    private long ttlMillis;
    private long cooldownMillis;
    private long firstUseTime;
    private int defuseLimit;
    private int defuseCount;
    private int firedCount;
    private int showLimit;
    private boolean inverted;

    TutorialState(Context context, String prefKey, int sessionsNeeded, long ttlMillis, long cooldownMillis, int defuseLimit,
            int showLimit, boolean inverted) {
        this.prefKey = prefKey;
        this.sessionsNeeded = sessionsNeeded;
        this.sessionCount = 0;

        this.ttlMillis = ttlMillis;
        this.cooldownMillis = cooldownMillis;
        this.defuseLimit = defuseLimit;
        this.showLimit = showLimit;
        this.inverted = inverted;

        // Retrieve shared preferences information.
        SharedPreferences preferences = getPrefs(context);

        // For example, a prefKey of "fcc" reads "fccdefuse" and "fccfired", and both default to 0
        // when they were never written.
        defuseCount = preferences.getInt(this.prefKey + "defuse", 0);
        firedCount = preferences.getInt(this.prefKey + "fired", 0);

        // Reading with now as the default and writing it back fixes the start time at the first
        // construction and keeps it on later ones. With a zero ttl or a reached defuse limit,
        // nothing is read and firstUseTime stays 0.
        if (this.ttlMillis > 0 && !isDefuseLimitReached()) {
            // Make sure the first use time is saved
            firstUseTime = preferences.getLong(this.prefKey + "firstUse", System.currentTimeMillis());
            saveFirstUse(preferences, firstUseTime);
        }
    }

    int getSessionsNeeded() {
        return sessionsNeeded;
    }

    int getSessionCount() {
        return sessionCount;
    }

    void incrementSession() {
        sessionCount++;
    }

    void decrementSession() {
        // Extra decrements leave the count at 0 instead of going negative.
        if (sessionCount > 0) {
            sessionCount--;
        }
    }

    void resetSession() {
        sessionCount = 0;
    }

    String getPrefKey() {
        return prefKey;
    }

    long getTtlMillis() {
        return this.ttlMillis;
    }

    long getCooldownMillis() {
        return this.cooldownMillis;
    }

    long getFirstUseTime() {
        return firstUseTime;
    }

    void saveFirstUse(SharedPreferences preferences,
            long firstUse) {
        this.firstUseTime = firstUse;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(this.prefKey + "firstUse", this.firstUseTime);
        editor.apply();
    }

    void markFirstUse(Context context) {
        SharedPreferences preferences = getPrefs(context);
        saveFirstUse(preferences, System.currentTimeMillis());
    }

    int getDefuseLimit() {
        return this.defuseLimit;
    }

    int getDefuseCount() {
        return this.defuseCount;
    }

    void incrementDefuse(Context context) {
        this.defuseCount++;

        SharedPreferences preferences = getPrefs(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(this.prefKey + "defuse", this.defuseCount);
        editor.apply();
    }

    boolean isDefuseLimitReached() {
        // With a limit of 1, the first incrementDefuse reaches it; with a limit of 0, it is
        // reached from the start.
        return this.defuseCount >= this.defuseLimit;
    }

    int getFiredCount() {
        return this.firedCount;
    }

    void incrementFired(Context context) {
        this.firedCount++;

        SharedPreferences preferences = getPrefs(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(this.prefKey + "fired", this.firedCount);
        editor.apply();
    }

    int getShowLimit() {
        return this.showLimit;
    }

    static SharedPreferences getPrefs(Context context) {
        // This is static so other tutorial classes can keep their own keys in the same preferences
        // file.
        return context.getSharedPreferences("shared_pref",
                Context.MODE_PRIVATE);
    }

    /**
     * The flag is not persisted; the next construction takes inverted from its argument again.
     */
    void toggle() {
        // Invert status
        inverted = !inverted;
    }

    boolean isInverted() {
        return inverted;
    }


}
