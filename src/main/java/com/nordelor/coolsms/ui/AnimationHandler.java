/*
 * Forwards message code 1 to the player's listener as an animation-end callback, doing nothing
 * when no listener is set.
 */
package com.nordelor.coolsms.ui;

import android.os.Handler;
import android.os.Message;

class AnimationHandler extends Handler {

	AnimationPlayer player;

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1: {
			if (player.listener != null) {
				player.listener.onAnimationEnd(player);
			}
			break;
		}
		}
	}
}
