package com.taldetor.android.api.model;

/**
 * A player of the game, with the profile it plays under.
 */
public class Player {

	private Profile profile;

	public Profile getProfile() {
		return profile;
	}
}
