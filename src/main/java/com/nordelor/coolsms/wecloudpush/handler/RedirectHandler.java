package com.nordelor.coolsms.wecloudpush.handler;

import android.content.Context;

import com.nordelor.coolsms.wecloudpush.PushMessage;

/**
 * weCloud push message redirect handler (type "4"). Passes the message to the cancel chain.
 * 
 */
class RedirectHandler extends PushHandler {

	public RedirectHandler() {
		super();

		// A type "4" message is not shown. It is handled as a cancel by its action field.
		this.key = "4";
	}

	@Override
	protected void processType(Context context, PushMessage messageBO) {
		CancelChain.getInstance().dispatch(context, messageBO);
	}

	/**
	 * This handler is not in the cancel chain, so nothing is done here.
	 */
	@Override
	protected void processAction(Context context, PushMessage messageBO) {

		// ignore
	}

}
