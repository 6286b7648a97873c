package com.taldetor.android;

/**
 * Told how a flow (an install validation, an update dialog) ended. onFail1 does nothing unless
 * the observer overrides it.
 */
public abstract class FlowObserver {

	public abstract void onContinue(Object data);

	public abstract void onContinue2(Object data);

	public void onFail1(Object data) {
	}
}
