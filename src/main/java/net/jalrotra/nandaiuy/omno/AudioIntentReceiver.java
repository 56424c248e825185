/*
 * Receives broadcasts but does nothing with them, since onReceive is empty.
 */
package net.jalrotra.nandaiuy.omno;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
