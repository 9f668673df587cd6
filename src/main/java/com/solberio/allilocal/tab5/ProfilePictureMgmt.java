/*
 * Sends the picked picture to ILocalSingleton's user_img field. Choosing, decoding and finishing
 * all come from PictureMgmt.
 */
package com.solberio.allilocal.tab5;

import android.graphics.Bitmap;

import com.solberio.allilocal.ILocalSingleton;
import com.solberio.allilocal.tab3.PictureMgmt;

/**
 * Picture picker for Profile, which shows ILocalSingleton.user_img when it resumes and uploads it
 * with the profile.
 */
public class ProfilePictureMgmt extends PictureMgmt {
	
	@Override
	protected void setPicture(Bitmap bmp) {
		ILocalSingleton.getInstance().user_img = bmp;
	}
}
