/*
 * Drives the dress-up screen as a user would, by tapping its buttons, grid cells and menu items.
 * It checks the static state DressupView keeps (the worn index per category, backIndex,
 * activeItemType, imageWidth) along with the drawn doll, through the base class's assertDressed.
 * Other checks cover the files written under the image directory on external storage, and the
 * intents started for sharing, market pages and other apps. They also cover the stored sound
 * choice. Each test begins with an activity built fresh in launch.
 */
package com.taldetor.android.dressup.fairyfantasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ViewFlipper;

import com.taldetor.android.AppTestBase;
import com.taldetor.android.SinContext;
import com.taldetor.android.SinPreferenceManager;
import com.taldetor.android.SplashActivity;
import com.taldetor.android.ads.TaldetorAdView;
import com.taldetor.android.ads.TaldetorBannerView;
import com.taldetor.android.util.NetUtils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

public class DressupActivityTest extends AppTestBase {

	private ActivityController<DressupActivity> controller;
	private DressupActivity activity;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(DressupActivity.class).setup();
		activity = controller.get();
		// Idling after setup runs the work the activity posted while starting, so tests begin from
		// a settled screen.
		idle();
	}

	private DressupView view() {
		return (DressupView) activity.findViewById(R.id.dressupView);
	}

	private GridView grid(int layoutId) {
		return (GridView) ((ViewGroup) activity.findViewById(layoutId)).getChildAt(0);
	}

	private int shownPanel() {
		return ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getDisplayedChild();
	}

	private void tap(int id) {
		assertTrue(activity.findViewById(id).performClick());
	}

	/** Taps the category, opens the items panel and taps the item, as a user does. */
	private void choose(int category, int item) throws InterruptedException {
		// The tapped position also serves as the item id.
		grid(R.id.categoriesLayout).performItemClick(null, category, category);
		tap(R.id.btn_open_items);
		grid(R.id.itemsLayout).performItemClick(null, item, item);
		// choose waits on DressupView before returning, so callers may check the doll and the
		// indices right away.
		settle(DressupView.class);
	}

	private File imageDir(String sub) {
		return new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.image_dir) + sub);
	}

	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void screenShowsDollOverBackgroundCategoriesTattoosMenuAndAd() {
		assertDressed(view());
		// There are twelve categories, and the items grid opens on category 0, the tattoo icons.
		assertEquals(12, grid(R.id.categoriesLayout).getAdapter().getCount());
		assertSame(DressupView.tatooIcons, ((DressupActivity.ImageAdapter) grid(R.id.itemsLayout).getAdapter()).items);
		for (int id : new int[] { R.id.btnMore, R.id.btnSound, R.id.btnBackground, R.id.btnExamples, R.id.btn_send_mail }) {
			assertTrue(activity.findViewById(id).isShown());
		}
		TaldetorAdView ad = (TaldetorAdView) ((ViewGroup) activity.findViewById(R.id.ad_view_layout)).getChildAt(0);
		assertTrue(ad.getChildAt(0) instanceof TaldetorBannerView);
	}

	@Test
	public void categoryTapShowsThatCategorysItemsInItemResourcesOrder() {
		// Listed in category grid order, so icons[i] belongs to grid position i.
		int[][] icons = { DressupView.tatooIcons, DressupView.bodyIcons, DressupView.hairIcons, DressupView.topIcons,
				DressupView.bottomIcons, DressupView.shoesIcons, DressupView.earringsIcons, DressupView.necklacesIcons,
				DressupView.staffIcons, DressupView.glovesIcons, DressupView.wingsIcons, DressupView.headItemsIcons };
		for (int category = 0; category < icons.length; category++) {
			grid(R.id.categoriesLayout).performItemClick(null, category, category);
			assertSame(icons[category], ((DressupActivity.ImageAdapter) grid(R.id.itemsLayout).getAdapter()).items);
			// itemResources holds the item each category currently shows, which must be one of
			// that category's icons.
			final int icon = DressupView.itemResources[category];
			assertTrue(Arrays.stream(icons[category]).anyMatch(i -> i == icon));
		}
	}

	@Test
	public void panelButtonsFlipAndBackReturnsThenAsksToExit() {
		tap(R.id.btn_open_items);
		assertEquals(1, shownPanel());
		tap(R.id.btn_close_items);
		assertEquals(0, shownPanel());

		tap(R.id.btn_open_items);
		// Back first closes an open items panel and reports the key as handled; a second Back,
		// with the panel shut, shows the exit dialog.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(0, shownPanel());
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		assertEquals("Other games", shadowOf(exit).getItems()[1]);
	}

	@Test
	public void itemTapDressesTheDollSlidesBackAndEntryZeroRemoves() throws Exception {
		// Category 2 is hair, so item 3 sets hairIndex to 3, and the flipper returns to panel 0
		// after the pick.
		choose(2, 3);
		assertEquals(0, shownPanel());
		assertEquals(3, DressupView.hairIndex);
		assertDressed(view());

		choose(3, 2);
		assertEquals(2, DressupView.topIndex);
		assertDressed(view());

		// Entry 0 of a category removes that item, so topIndex drops back to 0.
		choose(3, 0);
		assertEquals(0, DressupView.topIndex);
		assertDressed(view());

		choose(2, 0);
		assertDressed(view());
		choose(1, 4);
		assertDressed(view());
	}

	@Test
	public void backgroundButtonCyclesTheFourBackgroundsAndWraps() {
		// Starting from background 0, four taps give 1, 2, 3 and then wrap to 0. Each time, the
		// view's background bitmap must equal the decoded resource.
		for (int expected : new int[] { 1, 2, 3, 0 }) {
			tap(R.id.btnBackground);
			assertEquals(expected, DressupView.backIndex);
			Bitmap shown = ((BitmapDrawable) view().getBackground()).getBitmap();
			assertTrue(BitmapFactory.decodeResource(activity.getResources(), DressupView.backs[expected]).sameAs(shown));
		}
	}

	@Test
	public void examplesButtonDressesARandomOutfit() throws Exception {
		tap(R.id.btnExamples);
		settle(DressupView.class);
		// A random outfit picks a non-zero index for each of these ten slots; body and hair are
		// not checked here.
		for (int index : new int[] { DressupView.topIndex, DressupView.bottomIndex, DressupView.shoesIndex,
				DressupView.wingsIndex, DressupView.tatooIndex, DressupView.staffIndex, DressupView.necklaceIndex,
				DressupView.earringsIndex, DressupView.glovesIndex, DressupView.headItemIndex }) {
			assertTrue(index > 0);
		}
		assertDressed(view());
	}

	@Test
	public void nextItemAfterRandomOutfitKeepsEveryOtherWornItem() throws Exception {
		// Positions in the category grid of each item type.
		DressupItemType[] categories = { DressupItemType.TATOO, DressupItemType.BODY, DressupItemType.HAIR,
				DressupItemType.TOP, DressupItemType.BOTTOM, DressupItemType.SHOES, DressupItemType.EARRINGS,
				DressupItemType.NECKLACE, DressupItemType.STAFF, DressupItemType.GLOVES, DressupItemType.WINGS,
				DressupItemType.HEADITEM };
		Field active = DressupView.class.getDeclaredField("activeItemType");
		active.setAccessible(true);
		Set<Object> seen = new HashSet<Object>();
		// Runs up to 300 random outfits, stopping once each of the 12 item types has been the
		// active one.
		for (int i = 0; i < 300 && seen.size() < categories.length; i++) {
			tap(R.id.btnExamples);
			settle(DressupView.class);
			Object type = active.get(view());
			assertDressed(view());
			seen.add(type);
			int category = Arrays.asList(categories).indexOf(type);
			// With n entries in the active category, 1 + i % (n - 1) never picks entry 0, so the
			// worn item is swapped rather than removed. For n = 5 and i = 6 it picks 1 + 2 = 3.
			// Each category needs at least two entries, or the modulus is zero.
			choose(category, 1 + i % (((DressupActivity.ImageAdapter) itemsOf(category)).items.length - 1));
			assertDressed(view());
		}
		assertEquals(categories.length, seen.size());
	}

	private Object itemsOf(int category) {
		// Tapping the category loads its adapter into the items grid as a side effect; choose taps
		// it again anyway.
		grid(R.id.categoriesLayout).performItemClick(null, category, category);
		return grid(R.id.itemsLayout).getAdapter();
	}

	@Test
	public void soundButtonTurnsSoundOffAndOnAndTheChoiceIsKept() {
		tap(R.id.btnSound);
		assertFalse(SinPreferenceManager.soundOn);
		// The button's background records which drawable it came from: sound_off after the first
		// tap.
		assertEquals(R.drawable.sound_off, shadowOf(activity.findViewById(R.id.btnSound).getBackground()).getCreatedFromResId());

		// Clearing isLoaded forces the splash to read the stored preference again. The in-memory
		// true means only a stored false can turn sound off.
		SinPreferenceManager.isLoaded = false;
		SinPreferenceManager.soundOn = true;
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertFalse(SinPreferenceManager.soundOn);

		tap(R.id.btnSound);
		assertTrue(SinPreferenceManager.soundOn);
		assertEquals(R.drawable.sound_on, shadowOf(activity.findViewById(R.id.btnSound).getBackground()).getCreatedFromResId());
		// The same check in the other direction, this time loading directly through
		// loadPreferences.
		SinPreferenceManager.isLoaded = false;
		SinPreferenceManager.soundOn = false;
		SinPreferenceManager.loadPreferences(activity);
		assertTrue(SinPreferenceManager.soundOn);
	}

	@Test
	public void sendMailOffersThePluginOrHandsTheDollToIt() {
		tap(R.id.btn_send_mail);
		File[] temp = imageDir("/temp").listFiles();
		// Tapping send first writes exactly one image into the temp folder, whether or not the
		// plugin is present.
		assertEquals(1, temp.length);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getMessage().toString().contains("Social plugin"));
		// Without the plugin package, accepting the offer opens its market page with the id and
		// referrer query parameters.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Uri market = nextStarted().getData();
		assertEquals("com.taldetor.android.ui", market.getQueryParameter("id"));
		assertEquals("from=dressup_fairyfantasy&to=sinlib&campaign=crossapp&action=1", market.getQueryParameter("referrer"));

		PackageInfo plugin = new PackageInfo();
		plugin.packageName = "com.taldetor.android.ui";
		// Once a package with that name is installed, the same tap sends the image straight to it.
		// The file path is the intent data, and the body names this app's package.
		shadowOf(activity.getPackageManager()).installPackage(plugin);
		tap(R.id.btn_send_mail);
		Intent send = nextStarted();
		assertEquals("com.taldetor.android.ui.SEND_BY_CONTACTS_ACTION", send.getAction());
		assertTrue(new File(send.getData().getPath()).exists());
		assertTrue(send.getStringExtra("body").contains("redirectTo=com.taldetor.android.dressup.fairyfantasy"));
	}

	@Test
	public void moreButtonSharesTheSavedDollThroughTheChooser() throws Exception {
		tap(R.id.btnMore);
		settle(DressupActivity.class);
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an ACTION_SEND intent whose stream points to the image written into
		// temp.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File image = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(imageDir("/temp"), image.getParentFile());
		assertNotNull(BitmapFactory.decodeStream(new FileInputStream(image)));
	}

	@Test
	public void withoutSdCardSaveSendAndMoreShowTheToast() {
		// With the card removed, send, more and save each show msg_no_sdcard. Resetting between
		// them stops a toast left by an earlier action from passing a later check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		String noCard = activity.getString(R.string.msg_no_sdcard);
		tap(R.id.btn_send_mail);
		assertEquals(noCard, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		tap(R.id.btnMore);
		assertEquals(noCard, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		shadowOf(activity).clickMenuItem(DressupActivity.MENU_SAVE);
		assertEquals(noCard, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuHasSixItemsAndSaveWritesThePngWithAToast() throws Exception {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(6, menu.size());

		shadowOf(activity).clickMenuItem(DressupActivity.MENU_SAVE);
		// The toast appears at the click, but the file is checked only after settle, so the write
		// can finish later. The PNG must match expectedDoll and be handed to the media scanner.
		assertEquals(activity.getString(R.string.msg_image_saved), ShadowToast.getTextOfLatestToast());
		settle(DressupActivity.class);
		File[] saved = imageDir("").listFiles(File::isFile);
		assertEquals(1, saved.length);
		assertTrue(expectedDoll().sameAs(BitmapFactory.decodeStream(new FileInputStream(saved[0]))));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
	}

	@Test
	public void menuResetUndressesTheDoll() throws Exception {
		choose(3, 2);
		// Category 11 is the head items, and reset must zero that slot along with the top.
		choose(11, 1);
		shadowOf(activity).clickMenuItem(DressupActivity.RESET);
		assertEquals(0, DressupView.topIndex);
		assertEquals(0, DressupView.headItemIndex);
		assertDressed(view());
	}

	@Test
	public void menuWallpaperAsksThenSetsTheDollOrShowsTheError() {
		shadowOf(activity).clickMenuItem(DressupActivity.MENU_WALLPAPER);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.msg_set_wallpaper), shadowOf(ask).getTitle());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		// A successful wallpaper is the doll at DressupView.imageWidth wide.
		assertEquals(DressupView.imageWidth, wallpaper.getWidth());

		// A zero imageWidth makes setting the wallpaper fail, which shows msg_set_wallpaper_err
		// instead.
		DressupView.imageWidth = 0;
		shadowOf(activity).clickMenuItem(DressupActivity.MENU_WALLPAPER);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(activity.getString(R.string.msg_set_wallpaper_err), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuMoreOpensOtherAppsPageAndReportsTheClick() throws Exception {
		shadowOf(activity).clickMenuItem(DressupActivity.MENU_MORE);
		Uri page = nextStarted().getData();
		// The apps page carries the app short name and type, with promoKey naming the entry point.
		// settle lets the click report reach the server before its messages are read.
		assertTrue(page.toString().startsWith(SinContext.appsUrl + "?app_short_name=fairyfantasy&app_type=dressup"));
		assertEquals("menu_more", page.getQueryParameter("promoKey"));
		settle(NetUtils.class);
		assertTrue(server.messages.toString().contains("message=menu_more"));
	}

	@Test
	public void menuAboutShowsTheAboutDialog() {
		shadowOf(activity).clickMenuItem(DressupActivity.MENU_ABOUT);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.app_name), shadowOf(about).getTitle());
		assertEquals(activity.getString(R.string.description), shadowOf(about).getMessage());
	}

	@Test
	public void exitDialogOffersMoreAppsOtherGamesCancelAndQuit() throws Exception {
		shadowOf(activity).clickMenuItem(DressupActivity.MENU_QUIT);
		// Item 0 of the exit dialog opens the more-apps page and item 1 the other-games page,
		// which is reported as exit_more.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("menu_more", nextStarted().getData().getQueryParameter("promoKey"));
		shadowOf(activity).clickMenuItem(DressupActivity.MENU_QUIT);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("other_games", nextStarted().getData().getQueryParameter("promoKey"));
		settle(NetUtils.class);
		assertTrue(server.messages.toString().contains("message=exit_more"));

		shadowOf(activity).clickMenuItem(DressupActivity.MENU_QUIT);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button only closes the dialog; the negative button below is what quits.
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(exit.isShowing());
		assertFalse(activity.isFinishing());

		tap(R.id.btn_send_mail);
		assertEquals(1, imageDir("/temp").listFiles().length);
		shadowOf(activity).clickMenuItem(DressupActivity.MENU_QUIT);
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		// Once the activity is destroyed, the temp image written by send is gone.
		assertEquals(0, imageDir("/temp").listFiles().length);
	}
}
