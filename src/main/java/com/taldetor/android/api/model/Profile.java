package com.taldetor.android.api.model;

/**
 * A player's profile on the platform; its id is null until the platform gives one.
 */
public class Profile {

	private Long id;

	public Long getId() {
		return id;
	}
}
