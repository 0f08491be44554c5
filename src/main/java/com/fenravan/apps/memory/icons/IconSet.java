/*
 * Describes an icon set stored as one image asset whose icons are square tiles laid side by side,
 * each as wide as the image is tall. Each bitmap call reopens and decodes the asset through the
 * application's asset manager, returning the whole strip or a horizontal slice of it.
 */
package com.fenravan.apps.memory.icons;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenravan.apps.memory.MainApplication;

import java.io.IOException;
import java.io.InputStream;

public class IconSet {
	/* Icons per subset, indexed by the difficulty flag */
	public final static int[] ICONS_IN_SET = {
			0,
			6,
			10,
			0,
			15,
			0,
			0,
			0 };

	public final static int FLAG_EASY = 1;
	public final static int FLAG_NORMAL = 2;
	public final static int FLAG_HARD = 0x4;
	/**
	 * Bits 1, 2 and 4 combined give 7.
	 */
	public final static int FLAG_ALL = (FLAG_EASY | FLAG_NORMAL | FLAG_HARD);
	
	private final int mNumIcons, mFlags;
	private final String mDescription, mAssetPath;
	

	public int getNumIcons() {
		return mNumIcons;
	}

	public String getDescription() {
		return mDescription;
	}
	
	public int getFlags() {
		return mFlags;
	}

	
	public IconSet(String description, String assetPath, int flags, int numIcons) {
		mDescription = description;
		mAssetPath = assetPath;
		mFlags = flags;
		mNumIcons = numIcons;
	}
	
	public Bitmap getIconSubset(int startIcon, int numIcons) {
		try (InputStream in = MainApplication.getInstance().getResources().getAssets().open(mAssetPath)) {
			/*
			 * TODO: we currently reload the bitmap from the assets every time we
			 * come here.
			 * */
			Bitmap bmp = BitmapFactory.decodeStream(in);
			
			/* Pick a subset of the image and return that */
			int height = bmp.getHeight();
			Bitmap subset = null;
			// A range that ends past mNumIcons yields null, as does a failed asset open.
			if( (startIcon + numIcons) <= mNumIcons )
				subset = Bitmap.createBitmap(bmp, startIcon * height, 0, numIcons * height, height, null, false);
			return subset;
		} catch(IOException e) { e.printStackTrace(); }
		return null;
	}
	
	public Bitmap getIconSet() {
		try (InputStream in = MainApplication.getInstance().getResources().getAssets().open(mAssetPath)) {
			return BitmapFactory.decodeStream(in);
		} catch(IOException e) { e.printStackTrace(); }
		return null;
	}
}
