/*
 * Plain holder for one banner's data; the constructor fills id, image id, link and title, while
 * company, type, distance, app info and image stay null until callers set them.
 */
package com.solberio.allilocal;

import android.graphics.drawable.BitmapDrawable;

import org.json.JSONObject;

/**
 * 배너의 정보를 표시해주는 BannerInfo객체
 * <p>
 * 배너정보를 가지고 있다.
 */
public class BannerInfo {
	public String _id;
	public String img_id;
	public String link;
	public String title;
	public String company;
	public String type;
	public String distance;
	public JSONObject appInfo;
	public BitmapDrawable image;
	
	public BannerInfo(String _id, String img_id, String link , String title  ) {
		this._id = _id;
		this.img_id = img_id;
		this.link = link;
		this.title = title;
	}
}
