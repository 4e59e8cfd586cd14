/*
 * Base class for interstitial helpers. show() runs a caller's action at a point chosen by
 * comparing getState() with the ActionTiming constants, and subclasses report the outcome through
 * onComplete or onError, each of which calls AdFlow.resume(). Separately, static methods manage
 * one shared receiver for playback STATE_CHANGED broadcasts: on Paused, while awaitingItem is set,
 * it stores the broadcast's current item in currentItem.
 */
package net.mivorio.dev459376.app639929;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

	static void registerReceiver(Context context) {
		// The receiver is static, so repeated calls register only once until unregisterReceiver
		// clears it.
		if (receiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app639929.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new AudioServiceReceiver();
			context.registerReceiver(receiver, filter);
		}
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Receiver used to receive broadcast messages sent by the AudioService.
		 */
		@Override
		public void onReceive(Context unusedContext, Intent intent) {
			if (intent != null && "net.mivorio.dev459376.app639929.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				String stateStr = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.STATE");
				// valueOf throws for a missing STATE extra or for a name that matches no
				// PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					default:
						break;
					case Paused:
						if (awaitingItem) {
							currentItem = intent.getParcelableExtra("net.mivorio.dev459376.app639929.extra.CURRENT_ITEM");
							awaitingItem = false;
						}
						break;
				}
			}
		}
	}

	static void unregisterReceiver(Context context) {
		if (receiver != null) {
			try {
				context.unregisterReceiver(receiver);
			} catch (final IllegalArgumentException e)  {
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
				e.printStackTrace();
			}
			// The field is cleared even when unregistering threw, so a later registerReceiver
			// registers again.
			receiver = null;
		}
	}

	protected abstract boolean canShow(Activity activity);

	protected abstract int getState();

	protected abstract boolean tryShow(Activity activity);

	protected abstract boolean isLoaded();

	boolean enabled = true;
	private Runnable pendingAction;
	private static AudioServiceReceiver receiver;

	/**
	 * Clearing the action after it runs means it runs at most once per show, even if several paths
	 * below reach here.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	// The pending action runs before, after or once the interstitial finishes, depending on getState().
	public final boolean show(Activity activity, Runnable action) {
		pendingAction = action;

		if (getState() == ActionTiming.BEFORE_SHOW) {
            runPendingAction();
			AdFlow.resume();
        }

		boolean shown = tryShow(activity);
		// A failed show runs the action whatever the timing. With BEFORE_SHOW the action already
		// ran and was cleared, so this second call finds nothing to run.
		if (!shown || getState() == ActionTiming.AFTER_SHOW) {
            runPendingAction();
			AdFlow.resume();
        }

		return shown;
	}

	protected void onDisplay(Activity activity) {
	}

	protected final void onComplete() {
		if (getState() == ActionTiming.ON_COMPLETE || getState() == ActionTiming.ON_COMPLETE_OR_ERROR) {
            runPendingAction();
        }

		AdFlow.resume();
	}

	/**
	 * Only ON_COMPLETE_OR_ERROR runs the action on error; with ON_COMPLETE it stays pending until
	 * the next show replaces it.
	 */
	protected final void onError() {
        if (getState() == ActionTiming.ON_COMPLETE_OR_ERROR) {
            runPendingAction();
        }

		AdFlow.resume();
	}

	static boolean playing;
	static AudioItem currentItem;
	static boolean awaitingItem;
	static Context context;
}
