/*
 * Runs a dress-up screen built around a custom drawing view and a ViewFlipper that slides between
 * a menu page and a panel of category and item grids. Tapping a category rebuilds the item panel
 * through showIcons, and tapping an item slides back to the menu and hands that index to the
 * drawing view. Three MediaPlayers, shared by every click handler, play music and effects only
 * while the global sound preference is on; onPause, onResume and onDestroy pause, restart and
 * release them. The drawing view can be rendered to a bitmap to save it, share it, mail it or set
 * it as wallpaper, through the options menu, dialogs and buttons. onCreate must run first, because
 * it computes the screen-based sizes that DressupView's static image size and every grid depend
 * on.
 */
package com.taldetor.android.dressup.fairyfantasy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.taldetor.android.BaseActivity;
import com.taldetor.android.BitmapUtils;
import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.SinPreferenceManager;
import com.taldetor.android.TaldetorUtils;
import com.taldetor.android.activity.UpdateAvailableActivity;
import com.taldetor.android.ads.TaldetorAdManager;
import com.taldetor.android.ads.TaldetorAdView;
import com.taldetor.android.api.TaldetorListener;
import com.taldetor.android.api.model.Taldetor;
import com.taldetor.android.api.ui.TaldetorUI;
import com.taldetor.android.net.RequestObserver;
import com.taldetor.android.util.FileUtils;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.ResManager;
import com.taldetor.android.util.Utils;

import java.io.File;
import java.net.URLEncoder;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Activity that owns the dress-up view, the sliding item panel, the sounds, the ad view and the
 * save, share and wallpaper actions.
 */
public class DressupActivity extends BaseActivity {

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; other ids fall through to the
	 * superclass.
	 */
	public static final int DIALOG_SPLASH_CONTINUE = 1;
	public static final int DIALOG_EXIT = 2;
	public static final int DIALOG_WALLPAPER = 6;

	/**
	 * Options-menu item ids; prepareMenu adds them and onOptionsItemSelected dispatches on them,
	 * so each value must stay distinct.
	 */
	public static final int MENU_SAVE = 0;
	public static final int MENU_ABOUT = 1;
	public static final int MENU_MORE = 2;
	public static final int MENU_WALLPAPER = 3;
	public static final int RESET = 4;
	public static final int MENU_QUIT = 5;

	private DressupView dressupView;
	private LinearLayout menuLayout;
	private LinearLayout itemsLayout;
	private GridView categoriesGrid;
	private ImageView btnBackground;
	private ImageView btnSound;
	private ImageView btnMore;
	private ImageView btnSendMail;
	private GridView topGrid;
	private GridView wingsGrid;
	private GridView necklaceGrid;
	private GridView tatooGrid;
	private GridView bodyGrid;
	private GridView hairGrid;
	private GridView bottomGrid;
	private GridView shoesGrid;
	private GridView headitemGrid;
	private GridView earringGrid;
	private GridView glovesGrid;
	private GridView staffGrid;
	private GridView bgGrid;
	private ImageView btnExamples;

	private ViewFlipper viewFlipper;
	private ImageView btnOpenItems;
	private ImageView btnCloseItems;
	private Animation animSlideInLeft;
	private Animation animSlideOutLeft;

	/**
	 * True while the flipper shows its first child, the menu page; the back key reads it to choose
	 * between the exit dialog and sliding back, and each slide updates it.
	 */
	private boolean firstView = true;
	/**
	 * Filled from the package info by initVersion; stays 0 if the lookup fails.
	 */
	private int versionCode = 0;

	/**
	 * Position of the chosen category. Every ImageAdapter, item grids included, compares its
	 * positions against it, but each adapter here gets the same array for both normal and selected
	 * images, so the same image shows either way.
	 */
	private Integer selectedBtnPosition = -1;
	private LinearLayout categoriesLayout;
	/**
	 * Set to 0.6 in onCreate on screens narrower than 320 px, shrinking icon and item sizes.
	 */
	private float adjustYforPhoneType = 1f;
	/**
	 * 1.3 on screens wider than 320 px, 1.0 otherwise; multiplies the size DressupView renders at.
	 */
	private float scaleImage = 1.0f;
	/**
	 * 320 divided by the screen width; above 1 on narrow screens, below 1 on wide ones.
	 */
	private float scaleFactor = 1.0f;
	/**
	 * Pixel width of category icons and item cells; both are replaced in onCreate before any grid
	 * is built.
	 */
	private float iconSize = 50;
	private float itemSize = 70;

	private Object lock = new Object();

	/**
	 * Effect, click and looped music players; they stay null until initSounds runs, so every use
	 * checks for null first.
	 */
	private MediaPlayer setitemMediaPlayer;
	private MediaPlayer clickMediaPlayer;
	private MediaPlayer bgMediaPlayer;

	/**
	 * This is the column count of the item grids.
	 */
	private int countPerRow = 4;

	/**
	 * Tracks whether bgMediaPlayer is playing, so onPause and onResume never pause or start it
	 * twice.
	 */
	private boolean bgSoundPlaying = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(L.LOGTAG, "onCreate");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Sizes are worked out against a 320 px baseline. For a 480 px wide screen, scaleFactor is
		// about 0.667, so scaleImage is 1.3; for 240 px it is about 1.333, so scaleImage is 1; at
		// exactly 320 both are 1.
		scaleFactor = 320f / SinContext.getContext(null).getScreenWidth();
		scaleImage = scaleFactor > 1 ? 1f : scaleFactor < 1 ? 1.3f : 1.0f;

		// For a 480 px screen this gives imageWidth 480 * 0.4 * 1.3 = 249 (truncated) and
		// imageHeight 480 * 1.3 = 624; setWallpaper later uses these sizes for its bitmap.
		DressupView.imageWidth = (int) (SinContext.getContext(null).getScreenWidth() * 0.4 * scaleImage);
		DressupView.imageHeight = (int) (SinContext.getContext(null).getScreenWidth()*scaleImage);

		adjustYforPhoneType = scaleFactor > 1 ? 0.6f : 1f;

		// Screens taller than 480 px get 90 px icons and 100 px items, others get 50 and 70. On a
		// narrow 240 by 320 screen, where the adjustment is 0.6, that gives 30 and 42.
		iconSize = SinContext.getContext(null).getScreenHeight() > 480 ? 90
				* adjustYforPhoneType : 50 * adjustYforPhoneType;
		itemSize = SinContext.getContext(null).getScreenHeight() > 480 ? 100
				* adjustYforPhoneType : 70 * adjustYforPhoneType;
		
		Log.i(L.LOGTAG, "iconSize= " +iconSize+ "  itemSize= " +itemSize);

		setContentView(R.layout.main);

		animSlideInLeft = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_in_left);

		animSlideOutLeft = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.slide_out_left);

		dressupView = (DressupView) findViewById(R.id.dressupView);

		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		menuLayout = (LinearLayout) findViewById(R.id.menuLayout);
		itemsLayout = (LinearLayout) findViewById(R.id.itemsLayout);
		categoriesLayout = (LinearLayout) findViewById(R.id.categoriesLayout);
		// Passes the activity's handler to the drawing view; the ad manager gets the same handler
		// in initAdView.
		dressupView.setHandler(handler);

		btnOpenItems = (ImageView) findViewById(R.id.btn_open_items);
		// Slides forward from the menu to the item panel and clears firstView so the back key
		// slides back instead of offering to exit.
		btnOpenItems.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (clickMediaPlayer != null && SinPreferenceManager.soundOn) {
					clickMediaPlayer.start();
				}
				Log.i(L.LOGTAG, "open items->");
				viewFlipper.setAnimation(animSlideOutLeft);
				viewFlipper.showNext();
				firstView = false;
			}
		});

		btnCloseItems = (ImageView) findViewById(R.id.btn_close_items);
		// Mirror of the open button: slides back to the menu page and marks it as shown.
		btnCloseItems.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (clickMediaPlayer != null && SinPreferenceManager.soundOn) {
					clickMediaPlayer.start();
				}
				Log.i(L.LOGTAG, "<-close items");
				viewFlipper.setAnimation(animSlideInLeft);
				viewFlipper.showPrevious();
				firstView = true;
			}
		});

		btnSound = (ImageView) findViewById(R.id.btnSound);
		// Players are only created when sound is on at start-up; with sound off they stay null
		// until the user turns sound on.
		if (SinPreferenceManager.soundOn) {
			btnSound.setBackgroundResource(R.drawable.sound_on);
			initSounds();
		} else {
			btnSound.setBackgroundResource(R.drawable.sound_off);
		}
		
		// Toggles the global sound flag and saves it. Turning sound off stops, releases and drops
		// the music player only if it is playing, so initSounds can create a fresh one later.
		// Turning it on calls initSounds, which creates and starts any player that is still null.
		btnSound.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Utils.vibrate(self);
				if (clickMediaPlayer != null && SinPreferenceManager.soundOn) {
					clickMediaPlayer.start();
				}
				if (SinPreferenceManager.soundOn) {

					btnSound.setBackgroundResource(R.drawable.sound_off);
					SinPreferenceManager.soundOn = false;

					if (bgMediaPlayer.isPlaying()) {
						bgMediaPlayer.stop();
						bgMediaPlayer.release();
						bgMediaPlayer = null;
						bgSoundPlaying = false;
					}
				} else {
					SinPreferenceManager.soundOn = true;

					btnSound.setBackgroundResource(R.drawable.sound_on);
					initSounds();
				}
				SinPreferenceManager.storePreferences(self);
			}
		});

		btnBackground = (ImageView) findViewById(R.id.btnBackground);
		btnBackground.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (clickMediaPlayer != null && SinPreferenceManager.soundOn) {
					clickMediaPlayer.start();
				}

				// cycle through the available backgrounds
				if (DressupView.backIndex < DressupView.backs.length - 1)
					DressupView.backIndex += 1;
				else
					DressupView.backIndex = 0;

				// The background index wraps past the last entry; with three backgrounds it runs
				// 0, 1, 2, 0. setBg redraws with the new index.
				dressupView.setBg(DressupView.backIndex);
			}
		});

		btnExamples = (ImageView) findViewById(R.id.btnExamples);
		btnExamples.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (clickMediaPlayer != null && SinPreferenceManager.soundOn) {
					clickMediaPlayer.start();
				}
				// Lets the drawing view choose and apply a random outfit, then plays the set-item
				// sound if it is loaded and sound is on.
				dressupView.getRandomCombination();
				if (setitemMediaPlayer != null
						&& SinPreferenceManager.soundOn) {
					setitemMediaPlayer.start();
				}
			}
		});

		btnSendMail = (ImageView) findViewById(R.id.btn_send_mail);
		btnSendMail.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (clickMediaPlayer != null && SinPreferenceManager.soundOn) {
					clickMediaPlayer.start();
				}				
				Utils.vibrate(self);
				// Saves the current picture to the temp folder and opens the mail share flow with
				// it.
				openContacts();
			}
		});

		btnMore = (ImageView) findViewById(R.id.btnMore);
		btnMore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Utils.vibrate(self);
				// Shares the rendered picture as an image with no preset recipients; see share.
				share("share", null);
				SinContext.trackEvent("clicks","promo","share",1);
			}
		});

		categoriesLayout = (LinearLayout) findViewById(R.id.categoriesLayout);

		// Tall screens show 5 category columns. Shorter ones use half the category count, rounded
		// down by integer division, so 11 categories give 5 columns and two rows.
		if (SinContext.getContext(null).getScreenHeight() > 480) {
			categoriesGrid = createGridView(5, iconSize);
		} else {
			categoriesGrid = createGridView(DressupView.itemResources.length / 2, iconSize);
		}
		categoriesGrid.setPadding(0, 10, 0, 0);
		categoriesGrid.setGravity(Gravity.CENTER);

		// Category icons use the same array for normal and selected states, sized to iconSize.
		categoriesGrid.setAdapter(new ImageAdapter(DressupView.itemResources,
				DressupView.itemResources, iconSize));

		categoriesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView parent, View v,
							int position, long id) {

						if (clickMediaPlayer != null && SinPreferenceManager.soundOn) {
							clickMediaPlayer.start();
						}
						// The grid position is passed straight to showIcons as its mode, so the
						// order of itemResources must match the DressupView.ITEM_ constant values.
						selectedBtnPosition = position;
						showIcons(selectedBtnPosition);
					}
				});

		categoriesLayout.addView(categoriesGrid);

		// Opens the panel on the category at position 0 so it is never empty on first display.
		selectedBtnPosition = 0;
		showIcons(selectedBtnPosition);

		initVersion();
		initAdView();
	}

	/**
	 * Ad banner placed into ad_view_layout by initAdView and refreshed whenever the SDK reports a
	 * change.
	 */
	TaldetorAdView taldetorAdView = null;

	/**
	 * Starts the services SDK with an observer that, on success, opens the update screen when a
	 * newer version exists and logs a page view; errors are ignored. An InstantiationException
	 * from the UI init is only printed, and the ad view is still created and prepared.
	 */
	private void initAdView() {
		try {
			Taldetor.init(this, getString(R.string.app_name_short),
					getString(R.string.app_type), null, null,
					new RequestObserver() {

						public void onSuccess(JSONObject response) {

							if (Taldetor.getInstance().isUpdateAvailable()) {
								Intent updateIntent = new Intent(
										DressupActivity.this,
										UpdateAvailableActivity.class);
								startActivity(updateIntent);
							}
							Taldetor.trackPageView(getString(R.string.app_name_short));
						}

						public void onError(JSONObject response, Exception e) {

						}
					}, true);

			TaldetorUI.init();
			TaldetorUI.getInstance().getNavigationController()
					.putSerializable("defaultActivityCallback", null);
		} catch (InstantiationException e) {

			e.printStackTrace();
		}
		
		taldetorAdView = new TaldetorAdView(this);
		((ViewGroup) findViewById(R.id.ad_view_layout)).addView(taldetorAdView);
		TaldetorAdManager.onCreate(this);
		// Each SDK change re-prepares the ad with the latest app config. The work is posted with
		// runOnUiThread so it touches the view on the UI thread whichever thread calls onChange.
		Taldetor.getInstance().addListener(new TaldetorListener() {
			@Override
			public void onChange() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						JSONObject config = Taldetor.getInstance()
								.getAppConfigJson();
						TaldetorAdManager.prepare(taldetorAdView,
								TaldetorAdView.AdProvilderPolicy.TALDETOR, config, handler);
					}
				});
			}
		});

		// Prepares the ad at once with whatever config is already loaded, without waiting for the
		// first change event.
		JSONObject config = Taldetor.getInstance().getAppConfigJson();
		TaldetorAdManager.prepare(taldetorAdView, TaldetorAdView.AdProvilderPolicy.TALDETOR,
				config, handler);
	}

	protected void onStop() {
		// The ad manager is told before the superclass stops the activity.
		TaldetorAdManager.onStop(this);
		super.onStop();
	}

	@Override
	protected void onResume() {
		// Restarts the music after a pause only when sound is on, a player exists and the flag
		// says it is stopped.
		if( SinPreferenceManager.soundOn){
			Log.i(L.LOGTAG, "onResume  ....");
			if (bgMediaPlayer != null && !bgSoundPlaying){
				bgMediaPlayer.start();
				bgSoundPlaying = true;
			}
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Pauses the music instead of releasing it, so onResume can continue it from the same
		// player.
		if (bgMediaPlayer != null && bgSoundPlaying){
			bgMediaPlayer.pause();
			bgSoundPlaying = false;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The players are released before the references are dropped.
		if (bgMediaPlayer != null) {
			bgMediaPlayer.stop();
			bgMediaPlayer.reset();
			bgMediaPlayer.release();
			bgMediaPlayer = null;
		}
		if (clickMediaPlayer != null) {
			clickMediaPlayer.release();
			clickMediaPlayer = null;
		}
		if (setitemMediaPlayer != null) {
			setitemMediaPlayer.release();
			setitemMediaPlayer = null;
		}

		// Clears the temp folder that openContacts and saveViewToFile write share images into, so
		// those files live only as long as this activity.
		BitmapUtils.clearDir(this, getString(R.string.image_dir) + "/"+ getString(R.string.image_temp_dir));
	}

	/**
	 * Reads this package's versionCode into the field; if the package cannot be found, the stack
	 * trace is printed and the field keeps 0.
	 */
	public void initVersion() {
		final PackageManager packageManager = getApplicationContext().getPackageManager();
		try {
			versionCode = packageManager.getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs external storage. Renders the view, writes it as a PNG with a timestamp name to the
	 * temp folder, and hands the file, app names and mail body to the share helper. Without
	 * storage it only shows a toast.
	 */
	public void openContacts() {
		if (FileUtils.isSdcardAvailable()) {
			String tempFileName = "dressup_" + System.currentTimeMillis() + ".png";
			String tempDir = getString(R.string.image_dir) + "/"+ getString(R.string.image_temp_dir);
			File tempFile = BitmapUtils.saveBitmapToSdCard(tempDir, tempFileName, dressupView.getDressupViewAsBitmap(), this, false);
			
			TaldetorUtils.share(self, getString(R.string.app_type), getString(R.string.app_name_short), 
					getString(R.string.app_name), getEmailBody(getApplicationContext()),
					1, tempFile);
			SinContext.trackEvent("clicks","sendMail","openContacts",1);			
		} else {
			Utils.showToastShort(this, R.string.msg_no_sdcard);
		}
	}
	
	/**
	 * Builds a tracking link from the socialType and app_name_short strings and the URL-encoded
	 * package name, then puts it into the msg_email_text format string with String.format. The
	 * encoding leaves dots and letters unchanged, so a name like com.a.b passes through as it is.
	 */
	public String getEmailBody(Context context) {
		
		String uriParams = "from=" + getString(R.string.app_type) + "_"+ getString(R.string.app_name_short) +
				"&to=" + getString(R.string.app_type) + "_"+ getString(R.string.app_name_short) +
				"&campaign=email&action=1";
			
		String trackUrl = "http://stats.example/logstat.php?act_own=32&socialType=";
		trackUrl += getString(R.string.socialType)+"&appId="+getString(R.string.app_name_short)
				+"&channel=fromEmail&redirectTo="+
				URLEncoder.encode(context.getPackageName());

		return String.format(context.getResources().getString(
				ResManager.getResStringId(context, "msg_email_text")),
				trackUrl);
	}

	/**
	 * Grid adapter over arrays of drawable resource ids; each position doubles as its item and id,
	 * and getView turns it into a square ImageView.
	 */
	public class ImageAdapter extends BaseAdapter {
		Integer size;
		int[] items;
		int[] selectedItems;

		public ImageAdapter(int[] items, int[] selectedItems, float size) {
			this.items = items;
			this.selectedItems = selectedItems;
			// The float size is truncated to whole pixels, so 42.6 becomes 42.
			this.size = (int) size;
		}

		public int getCount() {
			return items.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Reuses the recycled view when there is one, but resets padding, scale type, layout and
		 * image each time so a reused cell never keeps another position's settings.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(DressupActivity.this);
			} else {
				imageView = (ImageView) convertView;
			}

			imageView.setPadding(0, 0, 0, 10);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			if (size != null)
				imageView.setLayoutParams(new GridView.LayoutParams(size, size));
			else
				imageView.setLayoutParams(new GridView.LayoutParams(
						GridView.LayoutParams.WRAP_CONTENT,
						GridView.LayoutParams.WRAP_CONTENT));

			// selectedBtnPosition is unboxed for the comparison; a position matching it takes its
			// image from selectedItems instead of items.
			if (position == selectedBtnPosition) {
				imageView.setImageResource(selectedItems[position]);
			} else {
				imageView.setImageResource(items[position]);
			}

			return imageView;
		}
	}

	/**
	 * Makes an unattached grid with fixed column count and width and 5 px spacing; the float width
	 * is truncated, so 42.0 becomes 42.
	 */
	public GridView createGridView(int numCols, float colWidth) {
		GridView gridView = new GridView(getApplicationContext());

		gridView.setLayoutParams(new GridView.LayoutParams(
				GridView.LayoutParams.WRAP_CONTENT,
				GridView.LayoutParams.WRAP_CONTENT));

		gridView.setNumColumns(numCols);
		gridView.setColumnWidth((int) colWidth);
		gridView.setVerticalSpacing(5);
		gridView.setHorizontalSpacing(5);
		return gridView;
	}

	/**
	 * Creates only the players that are still null, so repeated calls add nothing. Music is set to
	 * loop at half volume and starts only if sound is on; the two effect players are loaded at 0.7
	 * volume and wait for a click.
	 */
	private void initSounds() {
		Log.i(L.LOGTAG, "*** initSounds  soundOn= " + SinPreferenceManager.soundOn);

		if (bgMediaPlayer == null) {
			bgMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.sound_bg);

			if (SinPreferenceManager.soundOn) {
				bgMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				bgMediaPlayer.setLooping(true);
				bgMediaPlayer.setVolume(0.5f, 0.5f);
				bgMediaPlayer.start();

				bgSoundPlaying = true;
			}
		}
		
		if(clickMediaPlayer == null){
			clickMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.sound_click);
			clickMediaPlayer.setVolume(0.7f, 0.7f);
		}
		if(setitemMediaPlayer == null){
			setitemMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.sound_setitem);
			setitemMediaPlayer.setVolume(0.7f, 0.7f);
		}
		  		
	}

	/**
	 * Short toast centred on the screen.
	 */
	private void showToast(int resId) {
		Toast toast = Toast.makeText(DressupActivity.this, resId, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Consumes the back key. On the menu page it opens the exit dialog; on the item panel it
	 * slides back to the menu. Other keys go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {

			if (firstView) {
				showDialog(DIALOG_EXIT);
			} else {
				viewFlipper.setAnimation(animSlideInLeft);
				viewFlipper.showPrevious();
				firstView = true;
			}

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onStart() {
		super.onStart();
	}

	/**
	 * Empties the item panel, then for the given category builds its grid once and caches it in
	 * its field, sets a new click listener and a new adapter, and adds the grid. A mode matching
	 * no case leaves the panel empty.
	 */
	public void showIcons(int mode) {

		itemsLayout.removeAllViews();

		switch (mode) {
		// Every case follows one pattern: a tap plays the click, slides back to the menu, marks it
		// shown and applies the tapped index with that category's DressupItemType.
		case DressupView.ITEM_HAIR:
			if (hairGrid == null) {
				hairGrid = createGridView(countPerRow, itemSize);
			}

			hairGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView parent, View v,
								int position, long id) {
							if (clickMediaPlayer != null && SinPreferenceManager.soundOn) {
								clickMediaPlayer.start();
							}
							
							viewFlipper.setAnimation(animSlideInLeft);
							viewFlipper.showPrevious();
							firstView = true;

							dressupView.setDressupItem(DressupItemType.HAIR, position);
						}
					});

			// A new adapter is set on each visit, so the grid always reflects the current
			// hairIcons array.
			hairGrid.setAdapter(new ImageAdapter(DressupView.hairIcons,
					DressupView.hairIcons, itemSize));

			itemsLayout.addView(hairGrid);
			
			break;
		// Staff grid; taps apply DressupItemType.STAFF using staffIcons.
		case DressupView.ITEM_STAFF:

			if (staffGrid == null) {
				staffGrid = createGridView(countPerRow, itemSize);
			}

			staffGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView parent, View v,
								int position, long id) {
							if (clickMediaPlayer != null && SinPreferenceManager.soundOn) {
								clickMediaPlayer.start();
							}
							
							viewFlipper.setAnimation(animSlideInLeft);
							viewFlipper.showPrevious();
							firstView = true;

							dressupView.setDressupItem(DressupItemType.STAFF, position);
						}
					});

			staffGrid.setAdapter(new ImageAdapter(DressupView.staffIcons,
					DressupView.staffIcons, itemSize));

			itemsLayout.addView(staffGrid);
			
			break;
		// Top grid; taps apply DressupItemType.TOP using topIcons.
		case DressupView.ITEM_TOP:
			if (topGrid == null) {
				topGrid = createGridView(countPerRow, itemSize);
			}

			topGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView parent, View v,
								int position, long id) {
							if (clickMediaPlayer != null && SinPreferenceManager.soundOn) {
								clickMediaPlayer.start();
							}
							
							viewFlipper.setAnimation(animSlideInLeft);
							viewFlipper.showPrevious();
							firstView = true;

							dressupView.setDressupItem(DressupItemType.TOP, position);
						}
					});

			topGrid.setAdapter(new ImageAdapter(DressupView.topIcons,
					DressupView.topIcons, itemSize));

			itemsLayout.addView(topGrid);
			break;
		// Necklace grid; taps apply DressupItemType.NECKLACE using necklacesIcons.
		case DressupView.ITEM_NECKLACE:
			Log.i(L.LOGTAG, "showIcons  ITEM_NECKLACE");
			if (necklaceGrid == null) {
				necklaceGrid = createGridView(countPerRow, itemSize);
			}

			necklaceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView parent, View v,
								int position, long id) {
							if (clickMediaPlayer != null && SinPreferenceManager.soundOn) {
								clickMediaPlayer.start();
							}
							
							viewFlipper.setAnimation(animSlideInLeft);
							viewFlipper.showPrevious();
							firstView = true;

							dressupView.setDressupItem(
									DressupItemType.NECKLACE, position);
						}
					});

			necklaceGrid.setAdapter(new ImageAdapter(
					DressupView.necklacesIcons, DressupView.necklacesIcons, itemSize));

			itemsLayout.addView(necklaceGrid);
			break;
		// Earring grid; taps apply DressupItemType.EARRINGS using earringsIcons.
		case DressupView.ITEM_EARRING:
			if (earringGrid == null) {
				earringGrid = createGridView(countPerRow, itemSize);
			}

			earringGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView parent, View v,
								int position, long id) {
							if (clickMediaPlayer != null && SinPreferenceManager.soundOn) {
								clickMediaPlayer.start();
							}
							
							viewFlipper.setAnimation(animSlideInLeft);
							viewFlipper.showPrevious();
							firstView = true;

							dressupView.setDressupItem(
									DressupItemType.EARRINGS, position);
						}
					});

			earringGrid.setAdapter(new ImageAdapter(
					DressupView.earringsIcons, DressupView.earringsIcons, itemSize));

			itemsLayout.addView(earringGrid);
			break;
		// Body grid; taps apply DressupItemType.BODY using bodyIcons.
		case DressupView.ITEM_BODY:
			if (bodyGrid == null) {
				bodyGrid = createGridView(countPerRow, itemSize);
			}

			bodyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView parent, View v,
								int position, long id) {
							if (clickMediaPlayer != null && SinPreferenceManager.soundOn) {
								clickMediaPlayer.start();
							}
							
							viewFlipper.setAnimation(animSlideInLeft);
							viewFlipper.showPrevious();
							firstView = true;

							dressupView.setDressupItem(DressupItemType.BODY, position);
						}
					});

			bodyGrid.setAdapter(new ImageAdapter(DressupView.bodyIcons,
					DressupView.bodyIcons, itemSize));

			itemsLayout.addView(bodyGrid);
			break;
		// Bottom grid; taps apply DressupItemType.BOTTOM using bottomIcons.
		case DressupView.ITEM_BOTTOM:
			if (bottomGrid == null) {
				bottomGrid = createGridView(countPerRow, itemSize);
			}

			bottomGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View v,
						int position, long id) {
					if (clickMediaPlayer != null && SinPreferenceManager.soundOn) {
						clickMediaPlayer.start();
					}
					
					viewFlipper.setAnimation(animSlideInLeft);
					viewFlipper.showPrevious();
					firstView = true;

					dressupView.setDressupItem(DressupItemType.BOTTOM, position);
				}
			});

			bottomGrid.setAdapter(new ImageAdapter(
					DressupView.bottomIcons, DressupView.bottomIcons, itemSize));

			itemsLayout.addView(bottomGrid);
			break;
		// Tattoo grid; taps apply DressupItemType.TATOO using tatooIcons.
		case DressupView.ITEM_TATOO:
			if (tatooGrid == null) {
				tatooGrid = createGridView(countPerRow, itemSize);
			}

			tatooGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView parent, View v,
								int position, long id) {

							if (clickMediaPlayer != null && SinPreferenceManager.soundOn) {
								clickMediaPlayer.start();
							}
							
							viewFlipper.setAnimation(animSlideInLeft);
							viewFlipper.showPrevious();
							firstView = true;

							dressupView.setDressupItem(DressupItemType.TATOO, position);
						}
					});

			tatooGrid.setAdapter(new ImageAdapter(DressupView.tatooIcons,
					DressupView.tatooIcons, itemSize));

			itemsLayout.addView(tatooGrid);
			break;

			
		// Shoes grid; taps apply DressupItemType.SHOES using shoesIcons.
		case DressupView.ITEM_SHOES:
			if (shoesGrid == null) {
				shoesGrid = createGridView(countPerRow, itemSize);
			}

			shoesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View v,
						int position, long id) {
					if (clickMediaPlayer != null && SinPreferenceManager.soundOn) {
						clickMediaPlayer.start();
					}
					
					viewFlipper.setAnimation(animSlideInLeft);
					viewFlipper.showPrevious();
					firstView = true;

					dressupView.setDressupItem(DressupItemType.SHOES, position);
				}
			});

			shoesGrid.setAdapter(new ImageAdapter(
					DressupView.shoesIcons, DressupView.shoesIcons, itemSize));

			itemsLayout.addView(shoesGrid);
			break;
			
		// Gloves grid; taps apply DressupItemType.GLOVES using glovesIcons.
		case DressupView.ITEM_GLOVES:
			if (glovesGrid == null) {
				glovesGrid = createGridView(countPerRow, itemSize);
			}

			glovesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View v,
						int position, long id) {
					if (clickMediaPlayer != null && SinPreferenceManager.soundOn) {
						clickMediaPlayer.start();
					}
					
					viewFlipper.setAnimation(animSlideInLeft);
					viewFlipper.showPrevious();
					firstView = true;

					dressupView.setDressupItem(DressupItemType.GLOVES, position);
				}
			});

			glovesGrid.setAdapter(new ImageAdapter(
					DressupView.glovesIcons, DressupView.glovesIcons, itemSize));

			itemsLayout.addView(glovesGrid);
			break;
		// Wings grid; taps apply DressupItemType.WINGS using wingsIcons.
		case DressupView.ITEM_WINGS:
			Log.i(L.LOGTAG, "showIcons  ITEM_WINGS");
			if (wingsGrid == null) {
				wingsGrid = createGridView(countPerRow, itemSize);
			}

			wingsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View v,
						int position, long id) {
					if (clickMediaPlayer != null && SinPreferenceManager.soundOn) {
						clickMediaPlayer.start();
					}
					
					viewFlipper.setAnimation(animSlideInLeft);
					viewFlipper.showPrevious();
					firstView = true;

					dressupView.setDressupItem(DressupItemType.WINGS, position);
				}
			});

			wingsGrid.setAdapter(new ImageAdapter(
					DressupView.wingsIcons, DressupView.wingsIcons, itemSize));

			itemsLayout.addView(wingsGrid);
			break;
			
		// Head item grid; taps apply DressupItemType.HEADITEM using headItemsIcons.
		case DressupView.ITEM_HEADITEM:
			Log.i(L.LOGTAG, "showIcons  ITEM_HEADITEM");
			if (headitemGrid == null) {
				headitemGrid = createGridView(countPerRow, itemSize);
			}

			headitemGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView parent, View v,
								int position, long id) {
							if (clickMediaPlayer != null && SinPreferenceManager.soundOn) {
								clickMediaPlayer.start();
							}
							
							viewFlipper.setAnimation(animSlideInLeft);
							viewFlipper.showPrevious();
							firstView = true;

							dressupView.setDressupItem(
									DressupItemType.HEADITEM, position);
						}
					});

			headitemGrid.setAdapter(new ImageAdapter(
					DressupView.headItemsIcons, DressupView.headItemsIcons, itemSize));

			itemsLayout.addView(headitemGrid);
			break;
		}
	}

	/**
	 * Writes the rendered view as a timestamped PNG into image_dir (not the temp folder, so
	 * onDestroy leaves it) on a worker thread, behind a cancelable progress dialog. The worker
	 * dismisses that dialog once the write returns.
	 */
	public void save() {
		if (FileUtils.isSdcardAvailable()) {
			final ProgressDialog progress = ProgressDialog.show(this, "",
					"Saving...", true, true);
			Thread thread = new Thread() {
				public void run() {
					String fileName = "dressup_" + System.currentTimeMillis() + ".png";
					BitmapUtils.saveBitmapToSdCard(getString(R.string.image_dir), fileName, dressupView.getDressupViewAsBitmap(), DressupActivity.this, true);

					progress.dismiss();
				}
			};
			thread.start();
			// Shown right after the thread starts, so it can appear before the write ends.
			Utils.showToastShort(this, R.string.msg_image_saved);
		} else {
			Utils.showToastShort(this, R.string.msg_no_sdcard);
		}
	}

	/**
	 * Adds this screen's items after whatever the superclass adds; the menu keeps the order of the
	 * add calls, whatever the id values.
	 */
	protected void prepareMenu(Menu menu) {
		super.prepareMenu(menu);

		menu.add(ContextMenu.NONE, MENU_SAVE, ContextMenu.NONE,
				getResources().getString(R.string.menu_save)).setIcon(
				android.R.drawable.ic_menu_save);
		menu.add(ContextMenu.NONE, RESET, ContextMenu.NONE,
				getResources().getString(R.string.menu_reset))
				.setIcon(
				android.R.drawable.ic_menu_revert);
		menu.add(ContextMenu.NONE, MENU_WALLPAPER,
				ContextMenu.NONE, getString(R.string.menu_wallpaper))
				.setIcon(android.R.drawable.ic_menu_gallery);
		menu.add(ContextMenu.NONE, MENU_MORE, ContextMenu.NONE,
				getResources().getString(R.string.menu_getMore)).setIcon(
				android.R.drawable.ic_menu_more);
		menu.add(ContextMenu.NONE, MENU_ABOUT, ContextMenu.NONE,
				getResources().getString(R.string.menu_about)).setIcon(
				android.R.drawable.ic_menu_info_details);
		menu.add(ContextMenu.NONE, MENU_QUIT, ContextMenu.NONE,
				getResources().getString(R.string.menu_quit)).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);

	}

	/**
	 * Ids not handled here go to the superclass, and its answer is returned.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case MENU_SAVE:
			save();
			break;
		case MENU_ABOUT:
			openAboutDialog();
			break;
		case MENU_MORE:
			getMore();
			break;
		case MENU_WALLPAPER:
			showDialog(DIALOG_WALLPAPER);
			break;
		case RESET:
			dressupView.undress();
			break;
		case MENU_QUIT:
			showDialog(DIALOG_EXIT);
			break;
		default:
			result = super.onOptionsItemSelected( item );
			break;
		}
		return result;
	}

	public void getMore() {

		// Promo link built from the shared apps URL, the inherited app id and type, the package
		// name, the market query and promoKey menu_more; it is opened, reported remotely and
		// counted as a click.
		String url = SinContext.appsUrl + "?app_short_name=" +appId + "&app_type="+appType +"&app_package="+ getPackageName();
		url += "&promoQuery="+SinContext.getContext(null).getMarketQuery() +"&promoKey=menu_more";
		NetUtils.openUrl(self, url);
		Utils.sendRemoteMessageAsync(self, "menu_more");
		SinContext.trackEvent("clicks","promo","menu_more",1);
	}

	/**
	 * Built and shown on each call rather than through showDialog, so it is not restored by the
	 * managed-dialog mechanism.
	 */
	private void openAboutDialog() {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon_small)
				.setTitle(getResources().getString(R.string.app_name))
				.setMessage(getResources().getString(R.string.description))
				.setNeutralButton(
						getResources().getString(R.string.button_close),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						});
		final Dialog alertDialog = alert.create();
		alertDialog.show();
	}

	/**
	 * Shows a progress dialog the user cannot cancel, then posts to the handler to render the
	 * view. The file write and the observer call, which receives the new File as its data, run
	 * through runOnUiThread, and the dialog is dismissed only after the observer returns.
	 */
	public void saveViewToFile(final Observer observer) {
		if (!FileUtils.isSdcardAvailable()) {
			Utils.showToastLong(this, R.string.msg_no_sdcard);
		}

		final ProgressDialog progress = ProgressDialog.show(this, "", "Working...", false, false);
		handler.post(new Runnable() {
			public void run() {
				final Bitmap bmp = dressupView.getDressupViewAsBitmap();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Temp files here use the coloring_ prefix and a millisecond timestamp, so
						// two saves in one millisecond share a name.
						String tempFileName = "coloring_" + System.currentTimeMillis() + ".png";
						String tempDir = getString(R.string.image_dir)
								+ "/"+ getString(R.string.image_temp_dir);
						File tempFile = BitmapUtils.saveBitmapToSdCard(
								tempDir, tempFileName, bmp, DressupActivity.this, false);

						observer.update(null, tempFile);
						if (progress != null && progress.isShowing()) {
							progress.dismiss();
						}
					}
				});
			}
		});
			
	}

	/**
	 * Saves the current dressup view to a temporary file and shares it.
	 */
	public void share(final String type, final String[] emails) {
		if (FileUtils.isSdcardAvailable()) {
			saveViewToFile(new Observer() {
				@Override
				public void update(Observable observable, final Object data) {
					new Thread() {
						public void run() {
							File tempFile = (File)data;
							String path = "file://"+tempFile.getPath();
							Utils.shareImage(DressupActivity.this, Uri.parse(path), type, emails);
						}
					}.start();
				}
			});
		} else {
			Utils.showToastShort(getApplicationContext(), R.string.msg_no_sdcard);
		}
	}

	/**
	 * Builds dialogs for showDialog; the framework caches each one by id, so this runs once per id
	 * until the activity is recreated.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_EXIT:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon_small)
					.setTitle(R.string.app_name)
					.setItems(R.array.dialog_exit,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// List entries come from R.array.dialog_exit: entry 0 opens
									// the menu_more promo link, entry 1 a similar link with
									// promoKey other_games and its own tracking labels.
									switch (whichButton) {
									case 0:
										getMore();
										break;
									case 1:
										Log.d(L.LOGTAG, "exit dialog open other games");
										
										String url = SinContext.appsUrl + "?app_short_name=" +appId
												+"&app_type="+appType +"&app_package="+ getPackageName();
										url += "&promoQuery="+SinContext.getContext(null).getMarketQuery() +"&promoKey=other_games";
										NetUtils.openUrl(self, url);
										Utils.sendRemoteMessageAsync(self, "exit_more");
										SinContext.trackEvent("clicks","promo","exit_more",1);
										break;
									}
								}
							})
					.setNegativeButton(
							getResources().getString(R.string.menu_quit),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The negative button, labelled quit, finishes the activity;
									// the positive one, labelled cancel, only closes the dialog.
									DressupActivity.this.finish();
								}
							})
					.setPositiveButton(
							getResources().getString(android.R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}
							}).create();
			break;

		case DIALOG_WALLPAPER: {
			// One listener serves both buttons and tells them apart by the which value.
			DialogInterface.OnClickListener wallpaperOnClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Log.d(L.LOGTAG, "Set Wallpaper");
						setWallpaper();
						break;
					case Dialog.BUTTON_NEGATIVE:
						dialog.dismiss();
						break;
					}
				}
			};

			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon_small)
					.setTitle(R.string.msg_set_wallpaper)
					.setPositiveButton(android.R.string.yes,
							wallpaperOnClickListener)
					.setNegativeButton(android.R.string.cancel,
							wallpaperOnClickListener).create();
		}
			break;

		case DIALOG_SPLASH_CONTINUE:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon_small)
					.setTitle(R.string.app_name)
					.setItems(R.array.dialog_splash1,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// Entry 0 shows a toast only while the menu page is visible;
									// entry 1 opens the other-games promo link with splash
									// tracking labels.
									switch (whichButton) {
									case 0:
										Log.d(L.LOGTAG, "splash Continue");
										if (firstView)
											showToast(R.string.app_name);
										break;
									case 1:
										Log.d(L.LOGTAG, "splash Other Games ");
										
										String url = SinContext.appsUrl + "?app_short_name=" +appId
												+"&app_type="+appType +"&app_package="+ getPackageName();
										url += "&promoQuery="+SinContext.getContext(null).getMarketQuery() +"&promoKey=other_games";
										NetUtils.openUrl(self, url);
										Utils.sendRemoteMessageAsync(self, "splash_continue_other_games");
										SinContext.trackEvent("clicks","promo","splash_continue_other_games",1);
										break;
									}
								}
							}).create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Draws the view into a bitmap sized by DressupView.imageWidth and imageHeight, for example
	 * 249 by 624 on a 480 px screen, in RGB_565 with no alpha, sets it as wallpaper and recycles
	 * it. Any exception shows an error toast.
	 */
	public void setWallpaper() {
		try {
			Bitmap bitmap = Bitmap.createBitmap(DressupView.imageWidth,
					DressupView.imageHeight, Bitmap.Config.RGB_565);
			dressupView.draw(new Canvas(bitmap));
			Utils.setAsWallPaper(this, bitmap);
			bitmap.recycle();
		} catch (Exception e) {
			showToast(R.string.msg_set_wallpaper_err);
		}
	}

	/**
	 * Resets the drawing view's state and asks it to redraw.
	 */
	public void doNewGame() {
		dressupView.init();
		dressupView.invalidate();
	}

}
