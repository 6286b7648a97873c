/*
 * Declares public static fields typed as the nested classes of the fairyfantasy package's R class.
 * Nothing here assigns them, so they stay null until other code sets them.
 */
package com.taldetor.android;

public class S {
	public static com.taldetor.android.dressup.fairyfantasy.R.string string;
	public static com.taldetor.android.dressup.fairyfantasy.R.raw raw;
	public static com.taldetor.android.dressup.fairyfantasy.R.id id;
	public static com.taldetor.android.dressup.fairyfantasy.R.layout layout;
	public static com.taldetor.android.dressup.fairyfantasy.R.array array;
	public static com.taldetor.android.dressup.fairyfantasy.R.attr attr;
	public static com.taldetor.android.dressup.fairyfantasy.R.drawable drawable;

}
