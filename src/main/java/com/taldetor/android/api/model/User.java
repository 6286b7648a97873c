package com.taldetor.android.api.model;

/**
 * A signed-in user of the platform; its id is null until the platform gives one.
 */
public class User {

	private Long id;

	public Long getId() {
		return id;
	}
}
