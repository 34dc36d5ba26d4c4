/*
 * Background service that watches the primary clipboard and forwards each new ClipData to another
 * process through a Messenger taken from the start intent's "messenger" extra. onCreate registers
 * the clip listener and, from Android O, runs in the foreground with a notification;
 * onStartCommand stores the messenger and links to its binder's death. onPrimaryClipChanged sends
 * a Message carrying the clip under "clipdata". The messenger is cleared when the remote binder
 * dies, the death link fails or a send fails, after which clips are dropped until a new start
 * intent supplies another messenger; onDestroy unregisters the listener.
 */
package com.garrobex.inputmethod.keyboard.inputboard;

import android.app.IntentService;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;

import com.garrobex.inputmethod.core.enterprise.FileShareHelper;
import com.garrobex.inputmethod.core.utils.Logger2;

/*
Runs as a background task to send clipboard change notifications from the active child task to
the main process.
 */
public class ClipboardWorkSender extends IntentService implements ClipboardManager.OnPrimaryClipChangedListener {
  private final static String TAG = "ClipboardWorkSender";

  /**
   * Written by onStartCommand, by the death callback and by a failed send, and read when a clip
   * changes.
   */
  private Messenger messenger;

  public ClipboardWorkSender() {
    super("ClipboardWorkSender");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      messenger = intent.getParcelableExtra("messenger");
      if (messenger == null) {
        Logger2.error(TAG, "Started with null messenger");
      }
      else {
        try {
          // When the receiving process dies its binder's death callback clears the messenger, so
          // no further sends are attempted.
          messenger.getBinder().linkToDeath(new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
                Logger2.info(TAG, "Parent process died.  Waiting for new messenger.");
                messenger = null;
            }
          }, 0);
        }
        catch (RemoteException e) {
          Logger2.info(TAG, "Exception while creating death listener.  Discarding messenger.");
          messenger = null;
        }

      }
    }
    // START_STICKY asks the system to restart the service after it is killed, possibly with a null
    // intent, which the check above handles.
    return START_STICKY;
  }

  @Override
  public void onCreate() {
    ((ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE)).addPrimaryClipChangedListener(this);
    Logger2.info(TAG, "Up and running");

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // From Android O a background service must run in the foreground, which needs a
      // notification.
      startForeground(2, FileShareHelper.buildBackgroundNotification(this));
    }

    super.onCreate();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // This will never be called since onStartCommand is overridden
  }

  @Override
  public void onDestroy() {
    ((ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(this);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Passing false leaves the notification in place while leaving foreground state.
      stopForeground(false);
    }

    super.onDestroy();
  }

  @Override
  public void onPrimaryClipChanged() {
    ClipData clipdata = ((ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
    if (clipdata != null && messenger != null) {
      Logger2.debug(TAG, "Bouncing clip data");
      // Takes a Message from the system pool instead of allocating one.
      android.os.Message msg = android.os.Message.obtain();
      Bundle b = new Bundle();
      b.putParcelable("clipdata", clipdata);
      msg.setData(b);
      try {
        messenger.send(msg);
      }
      catch (RemoteException e) {
        // A failed send drops the messenger, so later clips are ignored until the service is
        // started again with a new one.
        messenger = null;
        Logger2.error(TAG, "Remote connection failed");
      }
    }
  }
}
