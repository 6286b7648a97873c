/*
 * Starts the app on a host and records each screen as an image. It points the app at a local
 * server through a system property, resolves and starts the launcher activity, and advances the
 * main looper clock past the splash. Each activity is then started from the intent the previous
 * one launched. Activities are built by class from those intents, and every saved screen goes
 * through one measure-and-draw helper that writes into the shared screens directory.
 */
package com.taldetor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.taldetor.android.api.model.Taldetor;
import com.taldetor.android.stub.PlatformServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app as the launcher does, with Robolectric as the host: the platform-server
 * stand-in answers on loopback, the launcher activity opens, the splash's 4 s pass, and each
 * screen shown is saved as a PNG under target/screens/. Run it with the README's start command;
 * it is no test, and the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {

	private final File screens = new File("target/screens");

	@Test
	public void start() throws Exception {
		PlatformServer server = new PlatformServer(new File("stubs/server"));
		// The property takes the value that server.start returns; the finally block stops the
		// server even when a step below throws.
		System.setProperty(Taldetor.SERVER_PROPERTY, server.start());
		// The host's part: a mounted SD card and a decoder that knows the raw sounds.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every sound source reports a 1000 ms length and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		screens.mkdirs();
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			// resolveActivity finds the activity in this package that declares MAIN and LAUNCHER,
			// as a home screen would; its class is then loaded by name.
			ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
			Activity splash = start(Class.forName(launcher.activityInfo.name), launch, "1-splash");

			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			// A null type makes start read the class from the intent's component. The dressup
			// screen is not saved here but after the wait below.
			Activity dressup = start(null, shadowOf(splash).getNextStartedActivity(), null);
			Intent next = null;
			// Polls at most 100 times with a real 100 ms sleep, about 10 s in all, and stops as
			// soon as the dressup activity has started another activity.
			for (int i = 0; i < 100 && next == null; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
				next = shadowOf(dressup).getNextStartedActivity();
			}
			save(dressup.getWindow().getDecorView(), "2-dressup");
			if (next != null) {
				start(null, next, null);
				shadowOf(Looper.getMainLooper()).idle();
				// The update screen shows its content in a dialog, so the dialog's window is saved
				// rather than the activity's.
				save(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "3-update-dialog");
			}
			System.out.println("Screens saved in " + screens.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	private Activity start(Class<?> type, Intent intent, String screen) throws Exception {
		if (type == null) {
			type = Class.forName(intent.getComponent().getClassName());
		}
		System.out.println("Starting " + type.getName());
		Activity activity = (Activity) Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
		// Idling runs work posted during setup, so the saved image includes it.
		shadowOf(Looper.getMainLooper()).idle();
		if (screen != null) {
			save(activity.getWindow().getDecorView(), screen);
		}
		return activity;
	}

	private void save(View view, String name) throws Exception {
		// A zero width means the view was never laid out. It is then measured with AT_MOST 320 by
		// 470, so a view wanting 480 wide gets 320, and laid out at that size, because
		// createBitmap needs a positive width and height.
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.AT_MOST));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + name + ".png");
	}
}
