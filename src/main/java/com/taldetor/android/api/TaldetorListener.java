package com.taldetor.android.api;

/**
 * Told when the platform's state, such as the app's config, has changed.
 */
public interface TaldetorListener {

	void onChange();
}
