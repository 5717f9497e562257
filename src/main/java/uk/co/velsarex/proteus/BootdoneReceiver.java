/*
 * Broadcast receiver whose only action, for every broadcast it gets, is a debug log line; it
 * starts no other work.
 */
package uk.co.velsarex.proteus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootdoneReceiver extends BroadcastReceiver {
    public static final String TAG = "MantaBootDone";
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      Log.d(TAG, "received BootDone");
    }
}
