/*
 * Holds app state shared between screens in a single lazily created instance: the SNS link flags,
 * the address selection, check-in upload data, cached company detail and the server image URLs.
 * getInstance builds the instance on its first call, and the constructor runs init() to set
 * defaults. init(Context) then loads the twitter and facebook flags through the local content
 * provider. setAddrLocation, initLocation and initCheckin change or reset groups of fields in
 * place.
 */
package com.solberio.allilocal;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ILocalSingleton {
	
	public static ILocalSingleton getInstance()
	{
		if(ilocal_info == null)
		{
			ilocal_info = new ILocalSingleton();
		}
	
		return ilocal_info;
		
	}
	
	public ILocalSingleton()
	{
		init();
	}
	
	private static ILocalSingleton ilocal_info = null;
	//sqlite db url
	public static final String ROOT_DIR = "/data/data/com.solberio.allilocal/";
	public static final String DATABASE_NAME = "iLocal_zip.sqlite";
	
	public boolean popLock;
	public Date access_valid_date;
	public Bitmap user_img;
	public String auth_num;
	
	//User Info
	public String uuid;
	/**
	 * -1 means no sns row has been read; init(Context) overwrites it with the stored value when a
	 * row exists.
	 */
	public int face;
	public int twt;
	
	//Addr Tag
	public int search_type;
	/**
	 * 0 after init and initLocation, and 1 after setAddrLocation.
	 */
	public int get_company_type;
	public ArrayList<String> address_list;
	public int sido_position;
	public int gugun_position;
	public int dong_position;
	
	//Location Info
	public int selected_sido_id;
	public int selected_gugun_id;
	public int selected_dong_id;
	
	//server URL
	public static String svr_url = "https://www.service-host.example";
	
	//기업 프로필 이미지 요청
	public static String c_img_url = "https://www.service-host.example/images/uc/get_c_image.php";
	public static String u_img_url = "https://www.service-host.example/images/uc/get_u_image.php";
	public static String ci_img_url = "https://www.service-host.example/images/uc/get_ci_image.php";
    
  //upload image info
  	public Bitmap bmp;
    public CompanyInfo checkin_company;
    
  	//wv refresh info
  	public Boolean is_tab1_back; 
  	public Boolean is_tab2_back;
  	
  	//회원가입 조건 설명
  	public String terms;
    
	//notice 번호(Int->String)
	public String notice;
	
	public JSONObject company_detail;
	public BitmapDrawable detail_menu_image;
	
	public JSONArray gallery_list;
	public JSONArray menu_title_list;
	public BannerInfo banner_info;
	
	public void init()
	{
		popLock = false;
		access_valid_date = new Date();
        
        uuid = null;
        face = -1;
        twt = -1;
        //Addr Tag
        get_company_type = 0;
        search_type = 0;
        address_list = new ArrayList<String>();
        sido_position = 0;
        gugun_position = 0;
        dong_position = 0;
        
        //Location Info
        selected_sido_id = 0;
        selected_gugun_id = 0;
        selected_dong_id = 0;      
        
        //upload image info
        bmp = null;
        checkin_company = null;
        
        is_tab1_back = false; 
        is_tab2_back = false;
        
        auth_num = "";
        company_detail = null;
        
        gallery_list = null;
        menu_title_list = null;
        
        banner_info = null;
        
        notice = null;
        
        terms = null;
	}
	
	//초기 셋팅
	public void init(Context ctx){
		
		ContentResolver cr = ctx.getContentResolver();
		
        cr.query(ILocalDB.CONTENT_USER_URI, null,
                        null, null, null);
        //sns connect
        String sns_where_q = "name = 'twitter'";
        // If several rows match, the value from the last row is kept.
        Cursor sns_q = cr.query(ILocalDB.CONTENT_SNS_URI, null, sns_where_q, null, null);
        
        // With no matching row, moveToFirst returns false and twt keeps its prior value, which is
        // -1 after init(). The facebook query below follows the same rule for face.
        if(sns_q.moveToFirst()) {
            do {
            	twt = sns_q.getInt(ILocalDB.S_VALUE_COL);
            } while (sns_q.moveToNext());
        }
        sns_q.close();
        
        sns_where_q = "name = 'facebook'";
        sns_q = cr.query(ILocalDB.CONTENT_SNS_URI, null, sns_where_q, null, null);
        
        if(sns_q.moveToFirst()) {
            do {
            	face = sns_q.getInt(ILocalDB.S_VALUE_COL);
            } while (sns_q.moveToNext());
        }
        sns_q.close();
        
	}
	
	/**
	 * Setting get_company_type to 1 marks that a concrete sido, gugun and dong choice is stored.
	 * The ids and the list positions are saved together.
	 */
	public void setAddrLocation(int sido_id, int gugun_id, int dong_id, int sido_position, int gugun_position, int dong_position)
	{
		//업체리스트 get
		get_company_type = 1;
		
		selected_sido_id = sido_id;
        selected_gugun_id = gugun_id;
        selected_dong_id = dong_id;
        
        this.sido_position = sido_position;
        this.gugun_position = gugun_position;
        this.dong_position = dong_position;
	}
	
	/**
	 * Undoes setAddrLocation by returning every field it sets to 0.
	 */
	public void initLocation()
	{
		get_company_type = 0;
		
		sido_position = 0;
        gugun_position = 0;
        dong_position = 0;
        
        selected_dong_id = 0;
        selected_gugun_id = 0;
        selected_sido_id = 0;		
	}
	
	public void initCheckin()
	{
				
		// recycle frees the bitmap's pixel memory, so the bitmap must not be drawn afterwards.
		// Both fields end up null whatever they held.
		if(bmp != null) { bmp.recycle(); bmp = null; }
		if(checkin_company != null) { checkin_company = null; }		
	}
}
