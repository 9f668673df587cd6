package com.solberio.allilocal;

import android.graphics.drawable.Drawable;

/**
 * 카테고리 정보를 표시해주는 객체
 * <p>
 * 카테고리 정보를 가지고 있다.
 */
public class CategoryInfo {
	public String category_id;
	public String name;
	public String having;
	public String img_id;
	public Drawable icon;
	
	/**
	 * 소속된 회사 존재여부를 포함한 카테고리 정보
	 * @param category_id
	 * @param name
	 * @param img_id
	 * @param having
	 */
	public CategoryInfo(String category_id, String name, String img_id, String having) {
		// icon is set by neither constructor and stays null until assigned.
		this.category_id = category_id;
		this.name = name;
		this.img_id = img_id;
		this.having = having;
	}
	
	/**
	 * 소속된 회사 존재여부가 없는 카테고리 정보
	 * @param category_id
	 * @param name
	 * @param img_id
	 */
	public CategoryInfo(String category_id, String name, String img_id) {
		// having stays null with this constructor, so code reading having must allow for null.
		this.category_id = category_id;
		this.name = name;
		this.img_id = img_id;
	}
	
	
}
