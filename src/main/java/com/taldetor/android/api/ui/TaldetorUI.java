/*
 * Holds one process-wide UI object with its navigation controller.
 */
package com.taldetor.android.api.ui;

/**
 * The platform's UI: holds the navigation controller.
 */
public class TaldetorUI {

	private static TaldetorUI instance = null;

	private final NavigationController navigationController = new NavigationController();

	/**
	 * Calling init again keeps the existing instance, and getInstance returns null until init has
	 * run.
	 */
	public static void init() {
		if (instance == null) {
			instance = new TaldetorUI();
		}
	}

	public static TaldetorUI getInstance() {
		return instance;
	}

	public NavigationController getNavigationController() {
		return navigationController;
	}
}
