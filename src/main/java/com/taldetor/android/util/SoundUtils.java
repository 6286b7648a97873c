/*
 * Plays raw sound resources once through a shared instance that holds no state. Each call gets its
 * own MediaPlayer, so overlapping calls play together.
 */
package com.taldetor.android.util;

import android.content.Context;
import android.media.MediaPlayer;

public class SoundUtils {

	private static final SoundUtils instance = new SoundUtils();

	public static SoundUtils getInstance() {
		return instance;
	}

	/**
	 * Plays the sound once; the player is released when it ends.
	 */
	public void playFromResource(Context context, int resId) {
		MediaPlayer player = MediaPlayer.create(context, resId);
		// create returns null when the resource cannot be played, and then nothing happens.
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}
	}
}
