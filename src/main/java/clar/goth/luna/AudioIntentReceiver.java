package clar.goth.luna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver for audio intents. Received intents are currently ignored.
 */
public class AudioIntentReceiver extends BroadcastReceiver {

	/**
	 * Intentionally empty: any intent delivered here is dropped with no side effects.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
