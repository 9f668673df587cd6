/*
 * Keeps the picked picture in a static field, shared across the process and left set until the
 * next pick replaces it.
 */
package com.solberio.allilocal.tab5;

import android.graphics.Bitmap;

import com.solberio.allilocal.tab3.PictureMgmt;

/**
 * Picture picker for MyStoreAdd, which reads the picture from imageBitMap when the result
 * reaches it.
 */
public class StorePictureMgmt extends PictureMgmt {
	
	public static Bitmap imageBitMap;
	
	@Override
	protected void setPicture(Bitmap bmp) {
		imageBitMap = bmp;
	}
}
