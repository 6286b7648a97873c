package com.taldetor.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;

import com.taldetor.android.api.model.Taldetor;
import com.taldetor.android.dressup.fairyfantasy.DressupView;
import com.taldetor.android.stub.PlatformServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part for the tests: a mounted SD card, a decoder for the raw sounds, the
 * platform-server stand-in on loopback (answering from a test's own folder), and the app's
 * static state as at a fresh launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected File serverFolder;
	protected PlatformServer server;

	@Before
	public void setUpHost() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// An hour long, so that no looping sound reaches its end while a test runs.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		SinPreferenceManager.isLoaded = false;
		SinPreferenceManager.soundOn = true;
		DressupView.bodyIndex = DressupView.hairIndex = DressupView.topIndex = DressupView.bottomIndex = 0;
		DressupView.shoesIndex = DressupView.glovesIndex = DressupView.tatooIndex = DressupView.staffIndex = 0;
		DressupView.wingsIndex = DressupView.earringsIndex = DressupView.necklaceIndex = 0;
		DressupView.headItemIndex = DressupView.backIndex = 0;
		Taldetor.getInstance().setAppCatalog(null);
		serverFolder = folder.newFolder("server");
		server = new PlatformServer(serverFolder);
		System.setProperty(Taldetor.SERVER_PROPERTY, server.start());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected void serve(String file, String json) throws Exception {
		Files.write(new File(serverFolder, file).toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the live threads started by the given classes, then runs what they posted. */
	protected static void settle(Class<?>... owners) throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (Class<?> owner : owners) {
				if (thread.getClass().getName().startsWith(owner.getName() + "$")) {
					thread.join(10000);
				}
			}
		}
		idle();
	}

	private static Bitmap decode(int resId) {
		return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), resId);
	}

	/**
	 * The doll as it must look: the background, then each worn layer in the drawing order, back
	 * to front (wings, body with underwear, tattoo, shoes, bottom, gloves, top, necklace, hair,
	 * earrings, head item, staff); index 0 is not worn, but for body and hair.
	 */
	protected static Bitmap expectedDoll() {
		Bitmap doll = decode(DressupView.backs[DressupView.backIndex]).copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(doll);
		int[][] layers = { { DressupView.wings[DressupView.wingsIndex], DressupView.wingsIndex },
				{ DressupView.bodies[DressupView.bodyIndex], 1 }, { R.drawable.underware, 1 },
				{ DressupView.tatoos[DressupView.tatooIndex], DressupView.tatooIndex },
				{ DressupView.shoes[DressupView.shoesIndex], DressupView.shoesIndex },
				{ DressupView.bottoms[DressupView.bottomIndex], DressupView.bottomIndex },
				{ DressupView.gloves[DressupView.glovesIndex], DressupView.glovesIndex },
				{ DressupView.tops[DressupView.topIndex], DressupView.topIndex },
				{ DressupView.necklaces[DressupView.necklaceIndex], DressupView.necklaceIndex },
				{ DressupView.hairs[DressupView.hairIndex], 1 },
				{ DressupView.earrings[DressupView.earringsIndex], DressupView.earringsIndex },
				{ DressupView.headItems[DressupView.headItemIndex], DressupView.headItemIndex },
				{ DressupView.staffes[DressupView.staffIndex], DressupView.staffIndex } };
		for (int[] layer : layers) {
			if (layer[1] > 0) {
				canvas.drawBitmap(decode(layer[0]), 0, 0, null);
			}
		}
		return doll;
	}

	protected static void assertDressed(DressupView view) {
		assertTrue("the doll does not show what it wears", expectedDoll().sameAs(view.getDressupViewAsBitmap()));
	}
}
