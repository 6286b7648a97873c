/*
 * Checks the splash screen. It plays the appear sound once on start unless the stored sound
 * setting is off, and after exactly 4000 ms of main-looper time it starts DressupActivity and
 * finishes.
 */
package com.taldetor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.taldetor.android.dressup.fairyfantasy.DressupActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class SplashActivityTest extends AppTestBase {

	private final List<DataSource> played = new ArrayList<DataSource>();

	private ActivityController<SplashActivity> launch() {
		// Every prepared sound is recorded and reported as an hour long, so playback never
		// completes during a test.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ds);
			return new ShadowMediaPlayer.MediaInfo(3600000, 0);
		});
		return Robolectric.buildActivity(SplashActivity.class).setup();
	}

	@Test
	public void splashPlaysAppearThenOpensDressupAndFinishes() {
		SplashActivity splash = launch().get();
		assertNotNull(splash.findViewById(R.id.splash));
		assertEquals(1, played.size());
		assertEquals(DataSource.toDataSource("android.resource://" + splash.getPackageName() + "/" + R.raw.appear),
				played.get(0));

		// 3900 ms and the 100 ms below bound the delay: at 3900 the splash is not finishing, and
		// at 4000 it has started the next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
		assertFalse(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(DressupActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void splashIsSilentWhenSoundWasTurnedOff() {
		// False is stored and then true is set in memory, so only a launch that reads the stored
		// value can end with sound off.
		SinPreferenceManager.soundOn = false;
		SinPreferenceManager.storePreferences(RuntimeEnvironment.getApplication());
		SinPreferenceManager.soundOn = true;

		launch();
		assertFalse(SinPreferenceManager.soundOn);
		assertTrue(played.isEmpty());
	}
}
