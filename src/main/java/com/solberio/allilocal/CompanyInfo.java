/*
 * Plain holder for one company's position and details; the constructor sets id, coordinates,
 * category id and name, and leaves the category array, address (null) and distance (0) for callers
 * to fill.
 */
package com.solberio.allilocal;

import org.json.JSONArray;

/**
 * 회사정보객체
 * <p>
 * 회사의 기본적인 정보를 담고있다.
 */
public class CompanyInfo {
	public String c_id;
	public double c_lat;
	public double c_lon;
	public String c_category_id;
	public JSONArray c_category;
	public String c_name;
	public int c_distance;
	public String c_addr;
	
	
	public CompanyInfo(String id, double latitude, double longitude, String category_id, String name) {
		c_id = id;
		c_lat = latitude;
		c_lon = longitude;
		c_category_id = category_id;
		c_name = name;
	}
}
