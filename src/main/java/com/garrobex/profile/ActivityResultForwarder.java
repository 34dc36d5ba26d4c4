/*
 * Passes an activity result on to the onActivityResult(int, int, Intent) method of the Activity
 * held in context, which is looked up by reflection and run on that activity's UI thread. The
 * calling thread blocks until the call has finished or failed. The Context given to the
 * constructor has to be an Activity, or the cast in onActivityResult throws ClassCastException.
 */
package com.garrobex.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garrobex.hybridagentclient.ActivityResultListener;

import java.lang.reflect.Method;

class ActivityResultForwarder implements ActivityResultListener {
    private static final String TAG = "ProfileManager";

    private Context context;

    public ActivityResultForwarder(Context context) {
        this.context = context;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        Object signal = new Object();
        // A one-element array gives the anonymous Runnable a flag it can set, since captured
        // locals must be effectively final. The wait loop below checks this flag, so a notify sent
        // before waiting begins, or a spurious wakeup, is handled.
        boolean[] signaled = new boolean[1];

        final Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Log.d(TAG, "invoking onActivityResult callback method ...");
                    final String methodName = "onActivityResult";
                    final Class<?>[] methodParams = {
                                                        int.class, int.class, Intent.class
                                                    };
                    Class<?> classType = activity.getClass();
                    Method method = null;
                    // getDeclaredMethod sees only methods declared in that exact class, so the
                    // loop climbs the superclasses until one declares the method. setAccessible
                    // then allows invoking a private or protected override.
                    while (classType != null && method == null) {
                        try {
                            method = classType.getDeclaredMethod(methodName, methodParams);
                        } catch (NoSuchMethodException e) {
                            // not declared here, try the superclass next
                        }
                        classType = classType.getSuperclass();
                    }
                    if (method != null) {
                        method.setAccessible(true);
                        method.invoke(activity, new Object[] {
                                                                 requestCode, resultCode, intent
                                                             });
                        Log.d(TAG, "onActivityResult method invoked");
                    } else {
                        Log.e(TAG, "Error invoking onActivityResult: No such method");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error invoking onActivityResult" + e.toString());
                } finally {
                    // In finally so that the waiting thread is released even when the lookup or
                    // the invocation fails.
                    synchronized (signal) {
                        signaled[0] = true;
                        signal.notify();
                    }
                }
            }
        });

        // When called on the UI thread, runOnUiThread runs the Runnable at once, so the flag is
        // already true and no wait happens.
        synchronized (signal) {
            while (signaled[0] != true) {
                try {
                    signal.wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "onActivityResult has been interrupted");
                }
            }
        }
    }
}
