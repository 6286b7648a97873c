package com.taldetor.android.api.ui;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Keeps the values that the platform's screens are started with.
 */
public class NavigationController {

	private final HashMap<String, Serializable> values = new HashMap<String, Serializable>();

	public void putSerializable(String key, Serializable value) {
		values.put(key, value);
	}
}
