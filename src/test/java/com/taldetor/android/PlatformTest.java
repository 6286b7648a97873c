/*
 * Exercises what the platform config and ad setup decide. It covers whether the game opens the
 * update screen and how that screen's dialog behaves, which ad views TaldetorAdManager and
 * TaldetorAdView build for each provider policy, and how a Mobclix failure brings a fallback view
 * forward. It also checks how the other-games screen renders a served catalog. Config and catalog
 * come from the base class's server, and settle or idle runs the pending work before each check.
 */
package com.taldetor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.admob.android.ads.AdView;
import com.google.ads.GoogleAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.taldetor.android.activity.OtherGamesActivity;
import com.taldetor.android.activity.UpdateAvailableActivity;
import com.taldetor.android.ads.TaldetorAdManager;
import com.taldetor.android.ads.TaldetorAdView;
import com.taldetor.android.ads.TaldetorAdView.AdProvilderPolicy;
import com.taldetor.android.ads.TaldetorBannerView;
import com.taldetor.android.dressup.fairyfantasy.DressupActivity;
import com.taldetor.android.util.NetUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class PlatformTest extends AppTestBase {

	/** Starts the game, lets the config request finish, and returns the activity it started. */
	private Intent startGame(DressupActivity[] game) throws Exception {
		// game is a one-slot array used as an out parameter, so callers get the activity as well
		// as the returned intent. The result is null when the game started nothing.
		game[0] = Robolectric.buildActivity(DressupActivity.class).setup().get();
		settle(NetUtils.class);
		return shadowOf(game[0]).getNextStartedActivity();
	}

	/** Starts the game with the config served, then the update screen that it opened. */
	private UpdateAvailableActivity updateScreen(String config) throws Exception {
		serve("config.json", config);
		Intent update = startGame(new DressupActivity[1]);
		assertEquals(UpdateAvailableActivity.class.getName(), update.getComponent().getClassName());
		// The update activity is built with the very intent the game started, so whatever that
		// intent carries reaches it.
		return Robolectric.buildActivity(UpdateAvailableActivity.class, update).setup().get();
	}

	@Test
	public void newerVersionOffersTheUpdateWhichCanWait() throws Exception {
		// versionCode 2 offers the update while versionCode 1 does not (see the test below), so
		// the installed version code is 1 here.
		UpdateAvailableActivity update = updateScreen("{\"versionCode\":2,\"message\":\"Version 2 is out\"}");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Version 2 is out", shadowOf(dialog).getMessage());
		// The negative button defers the update, and the update screen finishes.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(update.isFinishing());
	}

	@Test
	public void forcedUpdateOnlyOpensTheMarket() throws Exception {
		UpdateAvailableActivity update = updateScreen("{\"versionCode\":5,\"forceUpdate\":true,\"marketQuery\":\"fairy\"}");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://search?q=fairy", shadowOf(update).getNextStartedActivity().getDataString());
		assertTrue(update.isFinishing());
	}

	@Test
	public void noUpdateForTheSameVersionNorWhenTheServerIsDown() throws Exception {
		serve("config.json", "{\"versionCode\":1}");
		assertNull(startGame(new DressupActivity[1]));
		// After the server stops, the failed config request must also leave the update screen
		// unopened.
		server.stop();
		assertNull(startGame(new DressupActivity[1]));
	}

	private static TaldetorAdView banner(DressupActivity game) {
		return (TaldetorAdView) ((ViewGroup) game.findViewById(R.id.ad_view_layout)).getChildAt(0);
	}

	private static List<Class<?>> views(TaldetorAdView ad) {
		List<Class<?>> views = new ArrayList<Class<?>>();
		for (int i = 0; i < ad.getChildCount(); i++) {
			views.add(ad.getChildAt(i).getClass());
		}
		return views;
	}

	@Test
	public void configChoosesTheAdProviderAndHandsOnTheKeywords() throws Exception {
		serve("config.json", "{\"versionCode\":1,\"adProvider\":\"ADSENSE\",\"keywords\":\"fairy,wings\"}");
		DressupActivity[] game = new DressupActivity[1];
		startGame(game);
		idle();
		assertEquals(List.of(GoogleAdView.class), views(banner(game[0])));
		// The config's keywords end up both in SinContext and at the end of the banner's first
		// child's text.
		assertEquals("fairy,wings", SinContext.getContext().getKeyWords());
		assertTrue(((TextView) banner(game[0]).getChildAt(0)).getText().toString().endsWith("fairy,wings"));
	}

	@Test
	public void eachProviderFillsTheBannerAndNoConfigGivesTheDefault() throws Exception {
		// Each MOBCLIX_* policy builds its fallback views ahead of the Mobclix view, in the listed
		// order; MOBCLIX_ALL builds all four.
		Object[][] cases = { { "TALDETOR", List.of(TaldetorBannerView.class) },
				{ "ADMOB", List.of(AdView.class) }, { "MOBCLIX", List.of(MobclixMMABannerXLAdView.class) },
				{ "MOBCLIX_ADSENSE", List.of(GoogleAdView.class, MobclixMMABannerXLAdView.class) },
				{ "MOBCLIX_ADMOB", List.of(AdView.class, MobclixMMABannerXLAdView.class) },
				{ "MOBCLIX_TALDETOR", List.of(TaldetorBannerView.class, MobclixMMABannerXLAdView.class) },
				{ "MOBCLIX_ALL", List.of(TaldetorBannerView.class, GoogleAdView.class, AdView.class,
						MobclixMMABannerXLAdView.class) } };
		Activity activity = Robolectric.buildActivity(DressupActivity.class).setup().get();
		Handler handler = new Handler(Looper.getMainLooper());
		for (Object[] c : cases) {
			TaldetorAdView ad = new TaldetorAdView(activity);
			// prepare reads ad_provider and key_words from the JSON it is given. The provider
			// named there wins over the ADSENSE default passed beside it, which is why ad.provider
			// matches c[0].
			TaldetorAdManager.prepare(ad, AdProvilderPolicy.ADSENSE,
					new JSONObject().put("ad_provider", c[0]).put("key_words", "k," + c[0]), handler);
			idle();
			assertEquals(c[0], ad.provider.name());
			assertEquals(c[1], views(ad));
			assertEquals("k," + c[0], SinContext.getContext().getKeyWords());
		}
		TaldetorAdView ad = new TaldetorAdView(activity);
		// With no JSON the default policy passed in is used, and the banner's web view loads an
		// https page.
		TaldetorAdManager.prepare(ad, AdProvilderPolicy.TALDETOR, null, handler);
		idle();
		assertEquals(AdProvilderPolicy.TALDETOR, ad.provider);
		assertTrue(ad.getChildAt(0) instanceof TaldetorBannerView);
		assertTrue(shadowOf((WebView) ad.getChildAt(0)).getLastLoadedUrl().startsWith("https://"));
	}

	@Test
	public void mobclixShowsItsAdOrTheFallbackThatTheErrorCodeNames() throws Exception {
		Activity activity = Robolectric.buildActivity(DressupActivity.class).setup().get();
		// Each row pairs a Mobclix error code with the fallback view class it should bring
		// forward.
		Object[][] fallbacks = { { -10100, GoogleAdView.class }, { -750, AdView.class }, { -1006, TaldetorBannerView.class } };
		// MobclixListener is a private inner class, so its constructor is reached by reflection
		// and takes the outer TaldetorAdView as its argument.
		Constructor<?> mobclixListener = Class.forName(TaldetorAdView.class.getName() + "$MobclixListener")
				.getDeclaredConstructor(TaldetorAdView.class);
		mobclixListener.setAccessible(true);
		for (String policy : new String[] { "MOBCLIX", "MOBCLIX_ADSENSE", "MOBCLIX_ADMOB", "MOBCLIX_TALDETOR", "MOBCLIX_ALL" }) {
			TaldetorAdView ad = new TaldetorAdView(activity);
			ad.start(AdProvilderPolicy.valueOf(policy));
			MobclixAdViewListener listener = (MobclixAdViewListener) mobclixListener.newInstance(ad);
			for (Object[] fallback : fallbacks) {
				for (boolean openAllocation : new boolean[] { false, true }) {
					// Every round first reports a successful load, so the Mobclix view is current
					// again before the failure arrives.
					listener.onSuccessfulLoad(null);
					assertEquals(policy, MobclixMMABannerXLAdView.class, ad.getCurrentView().getClass());
					if (openAllocation) {
						listener.onOpenAllocationLoad(null, (Integer) fallback[0]);
					} else {
						listener.onFailedLoad(null, (Integer) fallback[0]);
					}
					// The fallback shows only if this policy built that view; otherwise the
					// Mobclix view stays. For MOBCLIX_ADMOB, -750 brings AdView forward while
					// -10100 keeps the Mobclix view.
					Class<?> shown = views(ad).contains(fallback[1]) ? (Class<?>) fallback[1] : MobclixMMABannerXLAdView.class;
					assertEquals(policy + " " + fallback[0], shown, ad.getCurrentView().getClass());
				}
			}
		}
	}

	@Test
	public void admobRefreshEndsQuietlyWhenAnotherProviderTookOver() throws Exception {
		// AsyncTask work runs at once on the calling thread, and whatever it posts to the main
		// looper runs only during idle. That means the AdMob refresh completes after the switch to
		// ADSENSE.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		TaldetorAdView ad = new TaldetorAdView(Robolectric.buildActivity(DressupActivity.class).setup().get());
		ad.start(AdProvilderPolicy.ADMOB);
		ad.refreshAds();
		ad.start(AdProvilderPolicy.ADSENSE);
		idle();
		// Only the AdSense view remains, so a refresh that completes under another provider adds
		// nothing.
		assertEquals(List.of(GoogleAdView.class), views(ad));
	}

	@Test
	public void otherGamesListsTheCatalogAndOpensTheMarket() throws Exception {
		serve("catalog.json", "{\"categories\":[{\"name\":\"Puzzles\",\"apps\":[{\"name\":\"Jigsaw\","
				+ "\"package\":\"com.example.jigsaw\"},{\"name\":\"Sudoku\",\"package\":\"com.example.sudoku\"}]},"
				+ "{\"name\":\"Dress-up\",\"apps\":[]}]}");
		OtherGamesActivity games = Robolectric.buildActivity(OtherGamesActivity.class, new Intent()).setup().get();
		settle(OtherGamesActivity.class);
		ViewGroup list = (ViewGroup) games.findViewById(R.id.other_games_list);
		// The second category has no apps but still gets its own row, hence two children.
		assertEquals(2, list.getChildCount());
		View puzzles = list.getChildAt(0);
		assertEquals("Puzzles", ((TextView) puzzles.findViewById(R.id.si_app_category_title_text_id)).getText().toString());
		ViewGroup apps = (ViewGroup) puzzles.findViewById(R.id.si_app_category_list_view);
		assertEquals("Sudoku", ((TextView) apps.getChildAt(1)).getText().toString());
		// Child 1 is the category's second app; tapping it opens the market details page for that
		// app's package.
		apps.getChildAt(1).performClick();
		assertEquals("market://details?id=com.example.sudoku", shadowOf(games).getNextStartedActivity().getDataString());
	}

	@Test
	public void otherGamesShowsAnEmptyListWhenTheServerIsDown() throws Exception {
		server.stop();
		OtherGamesActivity games = Robolectric.buildActivity(OtherGamesActivity.class, new Intent()).setup().get();
		settle(OtherGamesActivity.class);
		// With the server down the list stays empty instead of failing.
		assertEquals(0, ((ViewGroup) games.findViewById(R.id.other_games_list)).getChildCount());
	}
}
