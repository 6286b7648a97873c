/*
 * Composes a dress-up figure from stacked transparent item images over a background and keeps its
 * choices in static index fields shared by every instance. setDressupItem and getRandomCombination
 * store an item index and make that item's category the current layer. A background thread then
 * rebuilds three bitmaps under the view's lock: every layer below the current one merged into a
 * back bitmap, the current layer alone as the active bitmap, and every layer above merged into a
 * front bitmap. Switching items within one category rebuilds only the active bitmap. onDraw and
 * getDressupViewAsBitmap stack back, active and front in that order.
 */
package com.taldetor.android.dressup.fairyfantasy;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.taldetor.android.BitmapUtils;
import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.SinPreferenceManager;

public class DressupView extends View {

	
	/**
	 * Each constant is the position of its category's icon in itemResources, for example
	 * ITEM_WINGS = 10 selects i_wings_05.
	 */
	public static final int ITEM_TATOO = 0, ITEM_BODY = 1, ITEM_HAIR = 2, ITEM_TOP = 3, ITEM_BOTTOM = 4, ITEM_SHOES = 5, ITEM_EARRING = 6, ITEM_NECKLACE = 7, ITEM_STAFF = 8, ITEM_GLOVES = 9, ITEM_WINGS = 10, ITEM_HEADITEM = 11;
	
	public static int defaultBackIndex = 0;
	/**
	 * Written only by setDressupItem for the NONE type, which leaves every layer and index
	 * unchanged.
	 */
	public static int dressupItemTypeIndex = 0;
	/**
	 * Twelve icons in ITEM_ constant order, one per category.
	 */
	public static int[] itemResources = { R.drawable.i_tattoo_08, R.drawable.i_body_color_03,R.drawable.i_hair_03,R.drawable.i_top_08, R.drawable.i_down_01, R.drawable.i_shoes_01, R.drawable.i_earrings_01, R.drawable.i_necklace_01, R.drawable.i_staff_01, R.drawable.i_glove_01, R.drawable.i_wings_05, R.drawable.i_head_item_01};
	
	/**
	 * Static target size of the figure in pixels, set by init from the screen width and read by
	 * onDraw as the destination rectangle.
	 */
	public static int imageWidth,  imageHeight;
	
	/**
	 * Created once in init and started by setDressupItem 500 ms after each change, when sound is
	 * on and a handler is set.
	 */
	private MediaPlayer setitemMediaPlayer;
	
	
	/**
	 * When non-null, getDressupViewAsBitmap merges this over the background in place of the three
	 * layers.
	 */
	private Bitmap exampleBitmap=null;
	/**
	 * 320 divided by the screen width, so a 480-pixel-wide screen gives about 0.667.
	 */
	private float scaleFactor = 1.0f;
	
	/**
	 * Both constructors run init, which sets bitmapConfig before any layer build can call
	 * getMutableBitmapFromResource.
	 */
	public DressupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public DressupView(Context context) {
		super(context);
		init();
	}

	
	public static int bodyIndex = 0;
	/**
	 * Bodies have no remove entry: all five indexes draw a body, and bodyIcons lines up with them
	 * one to one.
	 */
	public static int[] bodies =  new int[] { R.drawable.body_01, R.drawable.body_02, R.drawable.body_03, R.drawable.body_04, R.drawable.body_05 };
	public static int[] bodyIcons = { R.drawable.i_body_color_01, R.drawable.i_body_color_02, R.drawable.i_body_color_03, R.drawable.i_body_color_04, R.drawable.i_body_color_05 };
	
	
	public static int backIndex = 0;
	public static int[] backs = { R.drawable.bg_01, R.drawable.bg_02, R.drawable.bg_03, R.drawable.bg_04 };
	/**
	 * Background drawable set on the view; the background is not part of the three figure layers.
	 */
	public static Drawable backLayer ;
	
	
	public static int hairIndex = 0;
	/**
	 * In each optional category entry 0 pairs with the remove icon and repeats entry 1's image.
	 * Most build steps skip index 0, but hair has no such check, so hairIndex 0 still draws
	 * hairs[0].
	 */
	public static int[] hairs = { R.drawable.hair_01, R.drawable.hair_01, R.drawable.hair_02, R.drawable.hair_03, R.drawable.hair_04, R.drawable.hair_05, R.drawable.hair_06, R.drawable.hair_07, R.drawable.hair_08, R.drawable.hair_09, R.drawable.hair_10 };
	public static int[] hairIcons = { R.drawable.i_remove, R.drawable.i_hair_01,R.drawable.i_hair_02,R.drawable.i_hair_03,R.drawable.i_hair_04,R.drawable.i_hair_05,R.drawable.i_hair_06,R.drawable.i_hair_07,R.drawable.i_hair_08,R.drawable.i_hair_09,R.drawable.i_hair_10 };
	
	public static int topIndex = 0;
	public static int[] tops = { R.drawable.top_01, R.drawable.top_01, R.drawable.top_02, R.drawable.top_03, R.drawable.top_04, R.drawable.top_05, R.drawable.top_06, R.drawable.top_07, R.drawable.top_08, R.drawable.top_09, R.drawable.top_10 };
	public static int[] topIcons = { R.drawable.i_remove, R.drawable.i_top_01, R.drawable.i_top_02, R.drawable.i_top_03, R.drawable.i_top_04, R.drawable.i_top_05, R.drawable.i_top_06, R.drawable.i_top_07, R.drawable.i_top_08, R.drawable.i_top_09, R.drawable.i_top_10 };
	
	public static int bottomIndex = 0;
	public static int[] bottoms = { R.drawable.bottom_01, R.drawable.bottom_01, R.drawable.bottom_02, R.drawable.bottom_03, R.drawable.bottom_04, R.drawable.bottom_05, R.drawable.bottom_06, R.drawable.bottom_07, R.drawable.bottom_08, R.drawable.bottom_09, R.drawable.bottom_10 };
	public static int[] bottomIcons = { R.drawable.i_remove, R.drawable.i_down_01, R.drawable.i_down_02, R.drawable.i_down_03, R.drawable.i_down_04, R.drawable.i_down_05, R.drawable.i_down_06, R.drawable.i_down_07, R.drawable.i_down_08, R.drawable.i_down_09, R.drawable.i_down_10 };

	public static int shoesIndex = 0;
	public static int[] shoes = { R.drawable.shoes_01, R.drawable.shoes_01, R.drawable.shoes_02, R.drawable.shoes_03, R.drawable.shoes_04, R.drawable.shoes_05, R.drawable.shoes_06, R.drawable.shoes_07, R.drawable.shoes_08, R.drawable.shoes_09, R.drawable.shoes_10 };
	public static int[] shoesIcons = { R.drawable.i_remove, R.drawable.i_shoes_01, R.drawable.i_shoes_02, R.drawable.i_shoes_03, R.drawable.i_shoes_04, R.drawable.i_shoes_05, R.drawable.i_shoes_06, R.drawable.i_shoes_07, R.drawable.i_shoes_08, R.drawable.i_shoes_09, R.drawable.i_shoes_10 };

	public static int glovesIndex = 0;
	public static int[] gloves = { R.drawable.glove_01, R.drawable.glove_01, R.drawable.glove_02, R.drawable.glove_03, R.drawable.glove_04, R.drawable.glove_05, R.drawable.glove_06, R.drawable.glove_07, R.drawable.glove_08, R.drawable.glove_09, R.drawable.glove_10 };
	public static int[] glovesIcons = { R.drawable.i_remove, R.drawable.i_glove_01, R.drawable.i_glove_02, R.drawable.i_glove_03, R.drawable.i_glove_04, R.drawable.i_glove_05, R.drawable.i_glove_06, R.drawable.i_glove_07, R.drawable.i_glove_08, R.drawable.i_glove_09, R.drawable.i_glove_10 };
	

	
	public static int tatooIndex = 0;
	/**
	 * Ten tattoo entries, so valid tatooIndex values run from 0 to 9.
	 */
	public static int[] tatoos = { R.drawable.tattoo_01, R.drawable.tattoo_01,  R.drawable.tattoo_02, R.drawable.tattoo_03, R.drawable.tattoo_04, R.drawable.tattoo_05, R.drawable.tattoo_06, R.drawable.tattoo_07, R.drawable.tattoo_08, R.drawable.tattoo_09 };
	public static int[] tatooIcons = { R.drawable.i_remove, R.drawable.i_tattoo_01, R.drawable.i_tattoo_02, R.drawable.i_tattoo_03, R.drawable.i_tattoo_04, R.drawable.i_tattoo_05, R.drawable.i_tattoo_06, R.drawable.i_tattoo_07, R.drawable.i_tattoo_08, R.drawable.i_tattoo_09 };
	
	
	public static int staffIndex = 0;
	/**
	 * Seven staff entries, so valid staffIndex values run from 0 to 6.
	 */
	public static int[] staffes = { R.drawable.staff_01, R.drawable.staff_01, R.drawable.staff_02, R.drawable.staff_03, R.drawable.staff_04, R.drawable.staff_05, R.drawable.staff_06 };
	public static int[] staffIcons = { R.drawable.i_remove, R.drawable.i_staff_01, R.drawable.i_staff_02, R.drawable.i_staff_03, R.drawable.i_staff_04, R.drawable.i_staff_05, R.drawable.i_staff_06 };

	public static int wingsIndex = 0;
	public static int[] wings = { R.drawable.wings_01, R.drawable.wings_01, R.drawable.wings_02, R.drawable.wings_03, R.drawable.wings_04, R.drawable.wings_05 }; 
	public static int[] wingsIcons = { R.drawable.i_remove, R.drawable.i_wings_01, R.drawable.i_wings_02, R.drawable.i_wings_03, R.drawable.i_wings_04, R.drawable.i_wings_05 };

	public static int earringsIndex = 0;
	public static int[] earrings = { R.drawable.earring_01, R.drawable.earring_01, R.drawable.earring_02, R.drawable.earring_03, R.drawable.earring_04, R.drawable.earring_05 }; 
	public static int[] earringsIcons = { R.drawable.i_remove, R.drawable.i_earrings_01, R.drawable.i_earrings_02, R.drawable.i_earrings_03, R.drawable.i_earrings_04, R.drawable.i_earrings_05 };
	
	public static int necklaceIndex = 0;
	public static int[] necklaces = { R.drawable.necklace_01, R.drawable.necklace_01,  R.drawable.necklace_02, R.drawable.necklace_03, R.drawable.necklace_04, R.drawable.necklace_05 }; 
	public static int[] necklacesIcons = {  R.drawable.i_remove, R.drawable.i_necklace_01, R.drawable.i_necklace_02, R.drawable.i_necklace_03, R.drawable.i_necklace_04, R.drawable.i_necklace_05 };
	
	public static int headItemIndex = 0;
	public static int[] headItems = { R.drawable.headitem_01, R.drawable.headitem_01, R.drawable.headitem_02, R.drawable.headitem_03, R.drawable.headitem_04, R.drawable.headitem_05, R.drawable.headitem_06, R.drawable.headitem_07, R.drawable.headitem_08, R.drawable.headitem_09, R.drawable.headitem_10 }; 
	public static int[] headItemsIcons = {  R.drawable.i_remove, R.drawable.i_head_item_01, R.drawable.i_head_item_02, R.drawable.i_head_item_03, R.drawable.i_head_item_04, R.drawable.i_head_item_05, R.drawable.i_head_item_06, R.drawable.i_head_item_07, R.drawable.i_head_item_08, R.drawable.i_head_item_09, R.drawable.i_head_item_10 };
	
	
	/**
	 * Replaced in init by the screen size from SinContext.
	 */
	private int screenW = 320;
	private int screenH = 480;
	
	
	
	/**
	 * Layers below the current one, the current layer alone, and layers above it; each is recycled
	 * before being replaced and may be null.
	 */
	private Bitmap backBitmapLayer = null;
	private Bitmap currentActiveBitmapLayer = null;
	private Bitmap frontBitmapLayer = null;
	
	/**
	 * Set from outside through setHandler; rebuild threads post invalidate through it, and the
	 * delayed item sound is scheduled on it.
	 */
	private Handler handler = null;
	
	/**
	 * Category edited last; a change to another category marks both back and front layers dirty.
	 */
	private DressupItemType activeItemType = DressupItemType.BODY;
	
	// Drawing order of the layers, back to front
	private int wingsLayer=0;
	private int bodyLayer=1;
	private int tatooLayer=2;
	private int shoesLayer=3;
	private int bottomLayer=4;
	private int glovesLayer=5;
	private int topLayer=6;
	private int necklaceLayer=7;
	private int hairLayer=8;
	private int earringLayer=9;
	private int headitemLayer=10;
	private int staffLayer=11;
	
	/**
	 * Captured in init from the first active bitmap and used for every mutable copy, so init must
	 * run before any rebuild.
	 */
	private Bitmap.Config bitmapConfig = null;
	
	/**
	 * Splits the layer stack: smaller layer numbers go to the back bitmap, larger ones to the
	 * front bitmap, and the equal one is drawn alone as the active bitmap.
	 */
	private int currentLayer=bodyLayer;
	
	/**
	 * Both start true so the first change builds every layer; buildBackBitmapLayer and
	 * buildFrontBitmapLayer clear them, and undress and getRandomCombination set them again.
	 */
	private boolean dirtyBack=true;
	private boolean dirtyFront=true;
	
	/**
	 * Sets the size and sound, recycles every layer, and rebuilds only the active bitmap as body,
	 * hair and underwear, leaving back and front null until the next rebuild.
	 */
	public void init(){
		
		screenW = SinContext.getContext(null).getScreenWidth();
		screenH = SinContext.getContext(null).getScreenHeight();
		scaleFactor = 320/(float)SinContext.getContext(null).getScreenWidth();
		
		// Three size brackets by screen width: under 320 gives 180x300, exactly 320 gives 230x440,
		// over 320 gives 430x750.
		imageWidth = SinContext.getContext(null).getScreenWidth() < 320 ? 180 : (SinContext.getContext(null).getScreenWidth() > 320 ? 430 : 230);
		imageHeight = SinContext.getContext(null).getScreenWidth() < 320 ? 300 : (SinContext.getContext(null).getScreenWidth() > 320 ? 750 : 440);

		// The guard keeps undress, which calls init again, from creating a second player.
		if(setitemMediaPlayer==null){
			setitemMediaPlayer = MediaPlayer.create(this.getContext(), R.raw.sound_setitem);
			setitemMediaPlayer.setVolume(0.5f, 0.5f);
		}
		
		// Recycling first means the three old bitmaps are released before new images are decoded.
		resetLayers();
		backLayer = BitmapUtils.getDrawable(getContext(), backs[backIndex]);
		this.setBackgroundDrawable(backLayer);
		
		// The decoded body is copied to a mutable bitmap because it starts the merge chain that
		// hair and underwear are added to.
		currentActiveBitmapLayer = BitmapUtils.getBitmap(getContext(), bodies[bodyIndex]);
		
		currentActiveBitmapLayer = currentActiveBitmapLayer.copy(currentActiveBitmapLayer.getConfig(), true);
		
		currentActiveBitmapLayer = BitmapUtils.mergeBitmaps(currentActiveBitmapLayer,
				BitmapUtils.getBitmap(getContext(), hairs[hairIndex]));
		currentActiveBitmapLayer = BitmapUtils.mergeBitmaps(currentActiveBitmapLayer,
				BitmapUtils.getBitmap(getContext(), R.drawable.underware));
		
		
		
		// bitmapConfig is taken from the first composed bitmap so later copies match its pixel
		// format.
		bitmapConfig = currentActiveBitmapLayer.getConfig();
		
	}
	
	
	// Merges all layers drawn below the current one
	public synchronized void buildBackBitmapLayer(){
		// The old back layer is cleared before it is recycled, so onDraw, which skips null layers,
		// never draws a recycled bitmap. Each rebuild thread holds the view's lock for its whole
		// run, so rebuild threads started by quick taps run one after another.
		Bitmap temp = backBitmapLayer; 
		 backBitmapLayer=null;
		 if(temp!=null){
			 temp.recycle();
		 }

		// Wings are layer 0, so they join the back bitmap whenever any other category is current.
		if(currentLayer>wingsLayer){
			if(wingsIndex>0){
				
				
				if(backBitmapLayer==null){
					backBitmapLayer = getMutableBitmapFromResource(getContext(), wings[wingsIndex]);
				}
				else{
					backBitmapLayer= BitmapUtils.mergeBitmaps(backBitmapLayer,
							BitmapUtils.getBitmap(getContext(), wings[wingsIndex]));
				}
			}
		}
		
		// Body is merged for every current layer from 2 up, so later steps always merge onto a
		// non-null back bitmap; when wings are current the back bitmap stays null.
		if(currentLayer>bodyLayer){
			if(backBitmapLayer==null){
				backBitmapLayer = getMutableBitmapFromResource(getContext(), bodies[bodyIndex]);
			}
			else{
				backBitmapLayer= BitmapUtils.mergeBitmaps(backBitmapLayer,
						BitmapUtils.getBitmap(getContext(), bodies[bodyIndex]));
			}
			// Underwear goes straight above the body, so each rebuilt body includes it.
			backBitmapLayer = BitmapUtils.mergeBitmaps(backBitmapLayer,
					BitmapUtils.getBitmap(getContext(), R.drawable.underware));
		}
		
		if(currentLayer>tatooLayer){
			if(tatooIndex>0){
				backBitmapLayer = BitmapUtils.mergeBitmaps(backBitmapLayer, BitmapUtils.getBitmap(getContext(), tatoos[tatooIndex]));
			}
		}
		
		if(currentLayer>shoesLayer){
			if(shoesIndex>0){
				backBitmapLayer = BitmapUtils.mergeBitmaps(backBitmapLayer, BitmapUtils.getBitmap(getContext(), shoes[shoesIndex]));
			}
		}

		if(currentLayer>bottomLayer){
			if(bottomIndex>0){
				backBitmapLayer = BitmapUtils.mergeBitmaps(backBitmapLayer, BitmapUtils.getBitmap(getContext(), bottoms[bottomIndex]));
			}
		}
		
		if(currentLayer>glovesLayer){
			if(glovesIndex>0){
				backBitmapLayer = BitmapUtils.mergeBitmaps(backBitmapLayer, BitmapUtils.getBitmap(getContext(), gloves[glovesIndex]));
			}
		}
		
		if(currentLayer>topLayer){
			if(topIndex>0){
				backBitmapLayer = BitmapUtils.mergeBitmaps(backBitmapLayer, BitmapUtils.getBitmap(getContext(), tops[topIndex]));
			}
		}
		
		if(currentLayer>necklaceLayer){
			if(necklaceIndex>0){					
				backBitmapLayer = BitmapUtils.mergeBitmaps(backBitmapLayer, BitmapUtils.getBitmap(getContext(), necklaces[necklaceIndex]));					
			}
		}
		
		
		
		// Hair is merged without an index check, so it appears behind every category from earrings
		// up.
		if(currentLayer>hairLayer){
			backBitmapLayer = BitmapUtils.mergeBitmaps(backBitmapLayer, BitmapUtils.getBitmap(getContext(), hairs[hairIndex]));
		}

		if(currentLayer>earringLayer){
			if(earringsIndex>0){
				backBitmapLayer = BitmapUtils.mergeBitmaps(backBitmapLayer, BitmapUtils.getBitmap(getContext(), earrings[earringsIndex]));
			}
		}
		
		if(currentLayer>headitemLayer){
			if(headItemIndex>0){
				backBitmapLayer = BitmapUtils.mergeBitmaps(backBitmapLayer, BitmapUtils.getBitmap(getContext(), headItems[headItemIndex]));
			}
		}
		
		if(currentLayer>staffLayer){
			if(staffIndex>0){
				backBitmapLayer = BitmapUtils.mergeBitmaps(backBitmapLayer, BitmapUtils.getBitmap(getContext(), staffes[staffIndex]));
			}
		}
		
		// Clearing the flag marks the back bitmap as matching the current indexes until a
		// different category is chosen.
		dirtyBack=false;
		
	}
	
	
	/**
	 * Clears the field before recycling, like the other reset methods, so a draw never finds a
	 * recycled active bitmap.
	 */
	public synchronized void resetActiveLayer(){
		 Bitmap temp = currentActiveBitmapLayer; 
		 currentActiveBitmapLayer = null;
		 if(temp!=null){
			 temp.recycle();
		 }
	}
	
	/**
	 * Exactly one branch matches currentLayer. The result is null when the chosen optional item
	 * has index 0, so nothing is drawn for that layer; body and hair always give a bitmap.
	 */
	public synchronized void buildActiveBitmapLayer(){
		resetActiveLayer();
		
		if(currentLayer == wingsLayer){
			if(wingsIndex>0){
				currentActiveBitmapLayer=getMutableBitmapFromResource(getContext(), wings[wingsIndex]);
			}
		}
		
		// After resetActiveLayer the field is null and no earlier branch can match bodyLayer, so
		// the first branch decodes the body.
		if(currentLayer == bodyLayer){
			if(currentActiveBitmapLayer==null){
				currentActiveBitmapLayer=BitmapUtils.getBitmap(getContext(), bodies[bodyIndex]);
			}
			else{
				currentActiveBitmapLayer=getMutableBitmapFromResource(getContext(), bodies[bodyIndex]);
			}
			// A decoded body that is not mutable is copied so the underwear can be merged onto it.
			if(!currentActiveBitmapLayer.isMutable()){
				currentActiveBitmapLayer=currentActiveBitmapLayer.copy(bitmapConfig, true);
			}
			currentActiveBitmapLayer = BitmapUtils.mergeBitmaps(currentActiveBitmapLayer,
					BitmapUtils.getBitmap(getContext(), R.drawable.underware));
		}
		// Tattoo, shoes and the later single-item branches keep the decoded image without copying,
		// since nothing is merged onto it.
		if(currentLayer == tatooLayer){
			if(tatooIndex>0){
				currentActiveBitmapLayer=BitmapUtils.getBitmap(getContext(), tatoos[tatooIndex]);
			}
		}

		if(currentLayer == shoesLayer){
			if(shoesIndex>0){
				currentActiveBitmapLayer=BitmapUtils.getBitmap(getContext(), shoes[shoesIndex]);
			}
		}

		if(currentLayer == bottomLayer){
			if(bottomIndex>0){
				currentActiveBitmapLayer=BitmapUtils.getBitmap(getContext(), bottoms[bottomIndex]);
			}
		}
		
		if(currentLayer == glovesLayer){
			if(glovesIndex>0){
				currentActiveBitmapLayer=BitmapUtils.getBitmap(getContext(), gloves[glovesIndex]);
			}
		}
		
		if(currentLayer == topLayer){
			if(topIndex>0){
				currentActiveBitmapLayer=BitmapUtils.getBitmap(getContext(), tops[topIndex]);
			}
		}
		
		if(currentLayer == necklaceLayer){
			if(necklaceIndex>0){
				currentActiveBitmapLayer=BitmapUtils.getBitmap(getContext(), necklaces[necklaceIndex]);					
			}
		}
		
		// Hair is loaded for every hairIndex, including 0.
		if(currentLayer == hairLayer){
			currentActiveBitmapLayer = BitmapUtils.getBitmap(getContext(), hairs[hairIndex]);
		}
		
		if(currentLayer == earringLayer){
			if(earringsIndex>0){
				currentActiveBitmapLayer = BitmapUtils.getBitmap(getContext(), earrings[earringsIndex]);
			}
		}
		
		if(currentLayer == headitemLayer){
			if(headItemIndex>0){
				currentActiveBitmapLayer = BitmapUtils.getBitmap(getContext(), headItems[headItemIndex]);
			}
		}
		
		if(currentLayer == staffLayer){
			if(staffIndex>0){
				currentActiveBitmapLayer = BitmapUtils.getBitmap(getContext(), staffes[staffIndex]);
			}
		}
		
}
	

	/**
	 * Clears the field before recycling so the front layer is never left pointing at a recycled
	 * bitmap.
	 */
	public synchronized void resetFrontBitmapLayer(){
		 Bitmap temp = frontBitmapLayer; 
		 frontBitmapLayer = null;
		 if(temp!=null){
			 temp.recycle();
		 }
	}
	 
	
	// Merges all layers drawn above the current one
	public synchronized void buildFrontBitmapLayer(){
		resetFrontBitmapLayer();
		
		// currentLayer is never below 0, so this step never adds wings; they only ever appear in
		// the back or active layer.
		if(currentLayer<wingsLayer){
			if(wingsIndex>0){
				frontBitmapLayer = getMutableBitmapFromResource(getContext(), wings[wingsIndex]);
			}
		}
		
		// Runs only when wings are current, putting body and underwear in front of the wings.
		if(currentLayer<bodyLayer){
			if(frontBitmapLayer==null){
				frontBitmapLayer = getMutableBitmapFromResource(getContext(), bodies[bodyIndex]);
			}
			else{
				frontBitmapLayer = BitmapUtils.mergeBitmaps(frontBitmapLayer,
						BitmapUtils.getBitmap(getContext(), bodies[bodyIndex]));
			}
			frontBitmapLayer = BitmapUtils.mergeBitmaps(frontBitmapLayer,
					BitmapUtils.getBitmap(getContext(), R.drawable.underware));
		}
		
		// Earlier steps may all have been skipped, so each category starts a mutable copy if
		// nothing is in front yet, and merges onto it otherwise.
		if(currentLayer<tatooLayer){
			if(tatooIndex>0){
				if(frontBitmapLayer == null){
					frontBitmapLayer = getMutableBitmapFromResource(getContext(), tatoos[tatooIndex]);
				}
				else{
					frontBitmapLayer = BitmapUtils.mergeBitmaps(frontBitmapLayer, BitmapUtils.getBitmap(getContext(), tatoos[tatooIndex]));
				}
			}
		}

		if(currentLayer<shoesLayer){
			if(shoesIndex>0){
				if(frontBitmapLayer == null){
					frontBitmapLayer = getMutableBitmapFromResource(getContext(), shoes[shoesIndex]);
				}
				else{
					frontBitmapLayer = BitmapUtils.mergeBitmaps(frontBitmapLayer, BitmapUtils.getBitmap(getContext(), shoes[shoesIndex]));
				}
			}
		}

		if(currentLayer<bottomLayer){
			if(bottomIndex>0){
				if(frontBitmapLayer == null){
					frontBitmapLayer = getMutableBitmapFromResource(getContext(), bottoms[bottomIndex]);
				}
				else{
					frontBitmapLayer = BitmapUtils.mergeBitmaps(frontBitmapLayer, BitmapUtils.getBitmap(getContext(), bottoms[bottomIndex]));
				}
			}
		}
		
		if(currentLayer<glovesLayer){
			if(glovesIndex>0){
				if(frontBitmapLayer == null){
					frontBitmapLayer = getMutableBitmapFromResource(getContext(), gloves[glovesIndex]);
				}
				else{
					frontBitmapLayer = BitmapUtils.mergeBitmaps(frontBitmapLayer,
							BitmapUtils.getBitmap(getContext(), gloves[glovesIndex]));
				}
			}
		}
		
		if(currentLayer<topLayer){
			if(topIndex>0){
				if(frontBitmapLayer == null){
					frontBitmapLayer = getMutableBitmapFromResource(getContext(), tops[topIndex]);
				}
				else{
					frontBitmapLayer = BitmapUtils.mergeBitmaps(frontBitmapLayer, BitmapUtils.getBitmap(getContext(), tops[topIndex]));
				}
			}
		}
		
		if(currentLayer<necklaceLayer){
			if(necklaceIndex>0){
				if(frontBitmapLayer == null){
					frontBitmapLayer = getMutableBitmapFromResource(getContext(), necklaces[necklaceIndex]);					
				}
				else{
					frontBitmapLayer = BitmapUtils.mergeBitmaps(frontBitmapLayer,
							BitmapUtils.getBitmap(getContext(), necklaces[necklaceIndex]));
				}
			}
		}
		
		
		
		// Hair ignores its index, so whenever currentLayer is below 8 the front bitmap is non-null
		// from here on.
		if(currentLayer<hairLayer){
			if(frontBitmapLayer == null){
				frontBitmapLayer = getMutableBitmapFromResource(getContext(), hairs[hairIndex]);
			}
			else{
				frontBitmapLayer = BitmapUtils.mergeBitmaps(frontBitmapLayer, BitmapUtils.getBitmap(getContext(), hairs[hairIndex]));
			}
			
		}

		if(currentLayer<earringLayer){
			if(earringsIndex>0){
				if(frontBitmapLayer == null){
					frontBitmapLayer = getMutableBitmapFromResource(getContext(), earrings[earringsIndex]);
				}
				else{
					frontBitmapLayer = BitmapUtils.mergeBitmaps(frontBitmapLayer, BitmapUtils.getBitmap(getContext(), earrings[earringsIndex]));
				}
			}
		}
		
		if(currentLayer<headitemLayer){
			if(headItemIndex>0){
				if(frontBitmapLayer == null){
					frontBitmapLayer = getMutableBitmapFromResource(getContext(), headItems[headItemIndex]);
				}
				else{
					frontBitmapLayer = BitmapUtils.mergeBitmaps(frontBitmapLayer, BitmapUtils.getBitmap(getContext(), headItems[headItemIndex]));
				}
			}
		}
		
		if(currentLayer<staffLayer){
			if(staffIndex>0){
				if(frontBitmapLayer == null){
					frontBitmapLayer = getMutableBitmapFromResource(getContext(), staffes[staffIndex]); 
				}
				else{
					frontBitmapLayer = BitmapUtils.mergeBitmaps(frontBitmapLayer, BitmapUtils.getBitmap(getContext(), staffes[staffIndex]));
				}
			}
		}
		
		// Front now matches the indexes as of this build; it is rebuilt again only after a
		// category change or a reset.
		dirtyFront=false;

	}
	
	/**
	 * Synchronized with the rebuild threads, so a draw during a rebuild waits for it and never
	 * sees a half-built or recycled layer.
	 */
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Both branches give 0, so the figure is always drawn from the top-left corner.
		int offsetTopY = (scaleFactor>0.6f && scaleFactor<1.0f) ? 0 : 0;
		int offsetLeftY = 0;
		int w = imageWidth-offsetLeftY;
		int h= imageHeight-offsetTopY;
		
		// A null source rectangle draws each whole layer scaled into 0,0 to imageWidth x
		// imageHeight.
		Rect rec = new Rect(offsetLeftY, offsetLeftY,w, h);
		// Drawing back, then active, then front rebuilds the order from wings (layer 0) to staff
		// (layer 11).
		if(backBitmapLayer!=null){
			canvas.drawBitmap(backBitmapLayer, null, rec, null);
		}
		if(currentActiveBitmapLayer!=null){
			canvas.drawBitmap(currentActiveBitmapLayer, null, rec, null);
		}
		if(frontBitmapLayer!=null){
			canvas.drawBitmap(frontBitmapLayer, null, rec, null);
		}
		
	}
	
	/**
	 * Changes only the shown background; backIndex is unchanged, so getDressupViewAsBitmap still
	 * reads the previous backIndex.
	 */
	public void setBg(int index){
		
		backLayer = BitmapUtils.getDrawable(getContext(), backs[index]);
		setBackgroundDrawable(backLayer);
	}
	
	/**
	 * Stores the index for the item type, makes its layer current, then rebuilds layers on a new
	 * thread; only the active layer is rebuilt unless the type differs from the last one.
	 */
	public void setDressupItem( DressupItemType itemType, final int index) {
		Log.i(L.LOGTAG, "itemType= "+itemType+"  index= "+index);
		// Rebuilding back and front is needed only on a category change, because only then does
		// the split at currentLayer move.
		if(activeItemType!=null){
			if(!activeItemType.equals(itemType)){
				dirtyBack=true;
				dirtyFront=true;
				activeItemType = itemType;
			}
		}
		// Only the switch is covered: an OutOfMemoryError while decoding a background is logged
		// and the method goes on.
		try {
			switch (itemType) {
			// NONE and BACKGROUND keep currentLayer, so the thread below rebuilds the same layer
			// again.
			case NONE:
				dressupItemTypeIndex = index;
				break;
			case BODY:
				bodyIndex = index;
				currentLayer = bodyLayer;
				break;
				
			case HAIR:
				hairIndex =index;
				currentLayer = hairLayer;
				break;
				
			case TOP:
				topIndex = index;  
				currentLayer = topLayer;
				break;
				
			case BOTTOM:
				bottomIndex = index;
				currentLayer = bottomLayer;
				break;
			
			case SHOES:
				shoesIndex = index;
				currentLayer = shoesLayer;
				break;
			
			case GLOVES:
				glovesIndex = index;
				currentLayer = glovesLayer;
				break;
				
			case STAFF:
				staffIndex = index;				
				currentLayer = staffLayer;
				break;
				
			case TATOO:
				tatooIndex = index;
				currentLayer = tatooLayer;
				break;
				
			case WINGS:
				wingsIndex = index;
				currentLayer = wingsLayer;
				break;

			case EARRINGS:
				earringsIndex = index;
				currentLayer = earringLayer;
				break;

			case NECKLACE:
				necklaceIndex = index;
				currentLayer = necklaceLayer;
				break;

			case HEADITEM:
				headItemIndex = index;
				currentLayer = headitemLayer;
				break;
				
			// Unlike setBg, this also updates backIndex, so a saved image uses the new background.
			case BACKGROUND:
				backIndex = index;
				backLayer = BitmapUtils.getDrawable(getContext(), backs[index]);
				this.setBackgroundDrawable(backLayer);			
				break;
				

			default:
				break;
			}

		} catch (OutOfMemoryError oom) {
			oom.printStackTrace();

			Log.d(L.LOGTAG, "View.setDressupItem() OutOfMemoryError: itemType:" + itemType + " index:" + index);

		}
		
		// The dialog is shown only when back or front will be rebuilt; the runnable posted after
		// the rebuild closes it.
		if( dirtyBack || dirtyFront){
			BitmapUtils.progressDialog = ProgressDialog.show(getContext(), "", "Waiting...",
					true, true);
		}
		
		// Layers are rebuilt off the UI thread. invalidate is posted back through handler, so
		// without setHandler the rebuilt layers appear only on a later redraw. The thread keeps
		// the flags of this change, since an earlier thread may clear them before it runs.
		final boolean rebuildBack = dirtyBack, rebuildFront = dirtyFront;
		new Thread() {
			public void run() {			
				synchronized (DressupView.this) {
					// Front and active are cleared before the back layer is rebuilt. Their old
					// bitmaps are recycled, and onDraw waits for the lock, so it never draws them.
					if(rebuildFront){
						resetFrontBitmapLayer();
						resetActiveLayer();
					}
					
					if(rebuildBack){
						buildBackBitmapLayer();
					}
					// The active layer is rebuilt on every call because the chosen item in the
					// current layer has just changed.
					buildActiveBitmapLayer();
					
					if(rebuildFront){
						buildFrontBitmapLayer();
						
					}
				}
					// Posting returns to the UI thread, where invalidate must run, after the lock
					// is released.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								invalidate();
								
								BitmapUtils.closeLoadingAfterDelay(0);
							}
						});
					}
				} 
		}.start();
		 
		// Requests a redraw at once; onDraw waits on the lock if the thread is still rebuilding.
		invalidate();
		
		// The sound starts 500 ms later through the handler, and only when
		// SinPreferenceManager.soundOn is true.
		if (setitemMediaPlayer != null) {
			if (SinPreferenceManager.soundOn && handler!=null) {
				handler.postDelayed(new Runnable() {					
					@Override
					public void run() {
						setitemMediaPlayer.start();
					}
				}, 500);				
			}
		}
		
	}

	/**
	 * Must be called for rebuilt layers to be drawn at once and for the loading dialog to close.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	
	}
	
	/**
	 * backIndex is left alone, so the background survives a reset; body and hair return to their
	 * first entries.
	 */
	private void resetIndexes() {
		bodyIndex = 0;
		hairIndex = 0;
		topIndex = 0;
		bottomIndex = 0;
		shoesIndex = 0;
		wingsIndex = 0;
		tatooIndex = 0;
		staffIndex = 0;
		necklaceIndex = 0;
		earringsIndex = 0;
		glovesIndex = 0;
		headItemIndex = 0;

	}
	
	/**
	 * Not synchronized on its own; it runs inside init, which undress calls while holding the
	 * view's lock.
	 */
	private void resetLayers(){
		 Bitmap temp = backBitmapLayer; 
		
		 if(backBitmapLayer!=null){
			  temp = backBitmapLayer; 
			 backBitmapLayer=null;
			 if(temp!=null){
				 temp.recycle();
			 }
		 }
		 if(currentActiveBitmapLayer!=null){
			 temp = currentActiveBitmapLayer; 
			 currentActiveBitmapLayer = null;
			 if(temp!=null){
				 temp.recycle();
			 }
		 }
		 if(frontBitmapLayer!=null){
			 temp = frontBitmapLayer; 
			 frontBitmapLayer = null;
			 if(temp!=null){
				 temp.recycle();
			 }
		 }
	}

	/**
	 * After init only the active bitmap holds body, hair and underwear, and the raised dirty flags
	 * make the next change rebuild back and front.
	 */
	public synchronized void undress(){
		resetIndexes();
		dirtyFront=true;
		dirtyBack=true;
		init();
	
		invalidate();
	}
	
	/**
	 * Requires bitmapConfig, so it may run only after init; the copy is mutable so later images
	 * can be merged onto it.
	 */
	private Bitmap getMutableBitmapFromResource(Context context, int resId){
		Bitmap bitmap = BitmapUtils.getBitmap(context, resId);
		return bitmap.copy(bitmapConfig, true);
	}
	
	/**
	 * Returns min plus a value from 0 to max-1, so getRandom(0, 5) gives 0 to 4 and getRandom(1,
	 * 10) gives 1 to 10.
	 */
	private static int getRandom(int min,int max){
	int randomNum= min+ (int)(Math.random() * max);
	if(randomNum <0 || randomNum > max){
		randomNum=0;
	}
	return randomNum;
	}
	
	
	/**
	 * Picks a random item for every category and a random current layer, then rebuilds all three
	 * layers on a background thread, without sound or an immediate redraw.
	 */
	public void getRandomCombination(){
		resetIndexes();
		
		// Body and hair start from 0, so any body and any hair entry can come up, including
		// hairs[0].
		bodyIndex  = getRandom(0, bodies.length);
		hairIndex = getRandom(0, hairs.length);
		// Optional categories use getRandom(1, length-1), giving 1 to length-1, so every one of
		// them always shows an item and never the remove entry.
		topIndex = getRandom(1, tops.length-1);
		bottomIndex = getRandom(1, bottoms.length-1);
		shoesIndex = getRandom(1, shoes.length-1);
		wingsIndex = getRandom(1, wings.length-1);
		tatooIndex = getRandom(1, tatoos.length-1);
		staffIndex = getRandom(1, staffes.length-1);
		necklaceIndex = getRandom(1, necklaces.length-1);
		earringsIndex = getRandom(1, earrings.length-1);
		glovesIndex = getRandom(1, gloves.length-1);
		headItemIndex = getRandom(1, headItems.length-1);
		
		// Both arrays list the same twelve categories in the same order, so index r picks a layer
		// and its matching type.
		DressupItemType[] itemTypes = {DressupItemType.WINGS, DressupItemType.HAIR, DressupItemType.EARRINGS, DressupItemType.BODY, DressupItemType.TATOO, DressupItemType.BOTTOM, DressupItemType.SHOES, DressupItemType.GLOVES, DressupItemType.TOP, DressupItemType.NECKLACE, DressupItemType.HEADITEM, DressupItemType.STAFF};
		int[] layers = {wingsLayer, hairLayer, earringLayer, bodyLayer, tatooLayer, bottomLayer, shoesLayer, glovesLayer,topLayer,necklaceLayer, headitemLayer, staffLayer};
		
		// getRandom(0, 12) gives 0 to 11, so r indexes both layers and itemTypes (12 entries each),
		// which pair the same layer and type at each index.
		int r=getRandom(0, itemTypes.length);
		
		// The chosen layer decides which items go to back, active and front, as in setDressupItem.
		currentLayer=layers[r];
		final DressupItemType itemType=itemTypes[r];

		
		// Every index has just changed, so the back and front are rebuilt even for the same type.
		dirtyBack=true;
		dirtyFront=true;
		// Records the random type as the last one edited, so a later setDressupItem with that type
		// rebuilds only the active layer.
		if(activeItemType!=null){
			if(!activeItemType.equals(itemType)){
				dirtyBack=true;
				dirtyFront=true;
				activeItemType = itemType;
			}
		}
		
		// Both flags were just set, so the dialog always shows here.
		if( dirtyBack || dirtyFront){
			BitmapUtils.progressDialog = ProgressDialog.show(getContext(), "", "Waiting...",
					true, true);
		}
		// The flags are copied for the thread, as in setDressupItem.
		final boolean rebuildBack = dirtyBack, rebuildFront = dirtyFront;
		new Thread() {
			public void run() {			
				synchronized (DressupView.this) {
					if(rebuildBack){
						buildBackBitmapLayer();
					}
					buildActiveBitmapLayer();
					
					if(rebuildFront){
						buildFrontBitmapLayer();
						
					}
				}
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								invalidate();
								
								BitmapUtils.closeLoadingAfterDelay(0);
							}
						});
					}
				} 
		}.start();
	}
	
	/**
	 * Composes a full picture, background first, under the view's lock so no rebuild thread
	 * changes the layers midway.
	 */
	public synchronized Bitmap getDressupViewAsBitmap(){
		Log.i(L.LOGTAG, "getDressupViewAsBitmap ...  ");
		
		// Decoded from backIndex, so a background set through setBg alone is not used here.
		Bitmap bitmap = BitmapUtils.getBitmap(getContext(), backs[backIndex]);
		bitmap = bitmap.copy(bitmapConfig, true);
		
		// A set exampleBitmap replaces the three layers entirely.
		if(exampleBitmap!=null){
			bitmap=BitmapUtils.mergeBitmaps(bitmap, exampleBitmap);
		}
		else{
		Log.i(L.LOGTAG, "backBitmapLayer== "+backBitmapLayer);
		Log.i(L.LOGTAG, "currentActiveBitmapLayer== "+currentActiveBitmapLayer);
		Log.i(L.LOGTAG, "frontBitmapLayer== "+frontBitmapLayer);
		// Both are null after init or undress, when only the active bitmap holds the figure.
		if(backBitmapLayer==null && frontBitmapLayer==null){
			bitmap=BitmapUtils.mergeBitmaps(bitmap, currentActiveBitmapLayer);
		}else{
			// Otherwise layers are merged in the same back, active, front order as onDraw,
			// skipping null ones.
			if(backBitmapLayer!=null){
				bitmap=BitmapUtils.mergeBitmaps(bitmap, backBitmapLayer);
			}
			if(currentActiveBitmapLayer!=null){
				bitmap=BitmapUtils.mergeBitmaps(bitmap, currentActiveBitmapLayer);
			}
			if(frontBitmapLayer!=null){
				bitmap=BitmapUtils.mergeBitmaps(bitmap, frontBitmapLayer);
			}
		}
		}
		
		return  bitmap;
	}
	
	
}
