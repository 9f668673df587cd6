/*
 * Client for the app's server API. Each text method appends a fixed path to the static domain,
 * sends a parameter map and returns the response body as a String, or null once any exception has
 * been caught and logged. Most methods pass the caller's map unchanged to the inherited
 * newJsonReturn. getBeaconDataList instead builds a UTF-8 form body holding only "mac" and calls
 * getJSONConnection, while companyCall builds its own map and adds a phone number. getBannerImage
 * fetches an image by GET from imageDomain and decodes it into a drawable.
 */
package com.solberio.allilocal.manager;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.TelephonyManager;

import com.solberio.allilocal.common.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;

public class HttpManager extends HttpHelper {

	/**
	 * Public and static, so every instance shares it. URLs are concatenated with it at call time,
	 * so a new value redirects every later request. It has no trailing slash because each path
	 * below starts with "/".
	 */
	public static String domain				= "https://www.localservice.example";
	/**
	 * Kept separate from domain so images can come from another host. In this class only
	 * getBannerImage reads it.
	 */
	public static String imageDomain		= "https://www.localservice.example";
		
	/**
	 * Endpoint paths that are appended to domain, so each one must begin with "/".
	 */
	private final String 		companyList             = "/api/get_comp_search_category.php";
	private final String		companyDetail           = "/api/get_company_detail.php";
	private final String		bannerList				= "/api/get_banner.php";
	private final String		companyCall				= "/api/get_company_phone.php";
	private final String		searchList				= "/api/comp_search.php";		
	private final String		couponList				= "/api/get_coupon_company_list.php";
	private final String		couponDetailList		= "/api/get_coupon_list.php";
	private final String		couponTake				= "/api/take_coupon.php";
	private final String 		eventNumber 			= "/api/get_event_no.php";
	private final String 		eventList 				= "/api/get_event_list.php";
	private final String 		eventExpiredList 		= "/api/get_event_exlist.php";
	private final String		userFavorite			= "/api/get_user_favorite.php";
	private final String		userFavoriteDelete		= "/api/delete_user_favorite.php";
	
	/**
	 * Image script paths that are appended to imageDomain rather than domain.
	 */
	private final String 		c_img_url				= "/images/uc/get_c_image.php";
	private final String		u_img_url				= "/images/uc/get_u_image.php";
	private final String		ci_img_url				= "/images/uc/get_ci_image.php";
		
	/**
	 * Needed only by companyCall, which reads the stored phone number and the telephony service
	 * through it.
	 */
	private Context mContext;
	
	public HttpManager(Context v_context)	{
		mContext		= v_context;		
	}


	/**
	 * 업체 및 업종 명 리스트 가져오기
	 */
	public String companyList(HashMap<String, String> values)	{
		// Starts as null and changes only if newJsonReturn returns normally. Every endpoint method
		// below uses this same null-on-exception pattern, so callers must check for null.
		String rtnStr = null;
		try	{
			String urlStr = domain + companyList;			
			// The caller's map is forwarded as is, so the request parameters and their names are
			// chosen entirely by the caller.
			rtnStr = newJsonReturn (urlStr, values);
		}	catch(Exception ex)		{
			rtnStr = null;
			Log.i("com.solberio.allilocal", "Exception = "+ex.toString());
		}
			
		return rtnStr;		
	}
	
	
	public String companyDetail(HashMap<String, String> values)	{
		String rtnStr = null;
		try	{
			String urlStr = domain + companyDetail;			
			rtnStr = newJsonReturn (urlStr, values);
			
		}	catch(Exception ex)		{
			rtnStr = null;
			Log.i("com.solberio.allilocal", "Exception = "+ex.toString());
		}
			
		return rtnStr;
	}
	
	
	/**
	 * 비콘이 발생할경우 호출되는 곳
	 */
	public String getBeaconDataList(HashMap<String, String> values)	{
		String rtnValue = null;
		try	{
			// This endpoint path is inline rather than held in a field like the others.
			String urlStr = domain + "/api/get_beacon_ad.php";
			
			// Only the "mac" entry is copied out of the map, so any other keys the caller passes
			// are ignored.
			ArrayList<NameValuePair> entityStr = new ArrayList<NameValuePair>();
			entityStr.add(new BasicNameValuePair("mac", values.get("mac")));

			// Unlike the other methods, this one encodes the form body itself as UTF-8 and hands
			// it to getJSONConnection instead of newJsonReturn.
			rtnValue = getJSONConnection(urlStr, new UrlEncodedFormEntity(entityStr, "UTF-8") );
		}	catch(Exception ex)		{
			rtnValue = null;
			Log.i("com.solberio.allilocal", "Exception = " + ex.toString());
		}
		
		return rtnValue;
	}
	
	
	/**
	 *	배너 리스트 가져오기
	 */
	public String bannerList(HashMap<String, String> values)	{
		String rtnStr = null;
		try	{
			String urlStr = domain + bannerList;			
			rtnStr = newJsonReturn (urlStr, values);
		}	catch(Exception ex)		{
			rtnStr = null;
			Log.i("com.solberio.allilocal", "Exception = "+ex.toString());
		}
			
		return rtnStr;		
	}
	
	
	/**
	 *	키워드로 검색하기	, 리스트
	 */
	public String searchList(HashMap<String, String> values)	{
		String rtnStr = null;
		try	{
			String urlStr = domain + searchList;
			rtnStr = newJsonReturn (urlStr, values);
		}	catch(Exception ex)		{
			rtnStr = null;
			Log.i("com.solberio.allilocal", "Exception = "+ex.toString());
		}
			
		return rtnStr;		
	}
	
	
	/**
	 *	쿠폰리스트 가져오기
	 */
	public String couponList(HashMap<String, String> values)	{
		String rtnStr = null;
		try	{
			String urlStr = domain + couponList;
			rtnStr =  newJsonReturn (urlStr, values);
			
		}	catch(Exception ex)		{
			rtnStr = null;
			Log.i("com.solberio.allilocal", "Exception = "+ex.toString());
		}
			
		return rtnStr;		
	}
	
	
	/**
	 *	일반쿠폰 가져오기
	 */
	public String couponDetailList(HashMap<String, String> values)	{
		String rtnStr = null;
		try	{
			String urlStr = domain + couponDetailList;			
			rtnStr = newJsonReturn (urlStr, values);
		}	catch(Exception ex)		{
			rtnStr = null;
			Log.i("com.solberio.allilocal", "Exception = "+ex.toString());
		}
			
		return rtnStr;		
	}
	
	
	/**
	 *	쿠폰 발행하기
	 */
	public String couponTake(HashMap<String, String> values)	{
		String rtnStr = null;
		try	{
			String urlStr = domain + couponTake;			
			rtnStr = newJsonReturn (urlStr, values);
		}	catch(Exception ex)		{
			rtnStr = null;
			Log.i("com.solberio.allilocal", "Exception = "+ex.toString());
		}
			
		return rtnStr;		
	}
	
	
	/**
	 *	이벤트 자료 수 가져오기
	 */
	public String eventNumber(HashMap<String, String> values)	{
		String rtnStr = null;
		try	{
			String urlStr = domain + eventNumber;			
			rtnStr = newJsonReturn (urlStr, values);			
		}	catch(Exception ex)	{
			rtnStr = null;
			Log.i("com.solberio.allilocal", "Exception = "+ex.toString());
		}
			
		return rtnStr;
	}
	
	
	/**
	 *	이벤트, 공지사항 가져오기
	 */
	public String eventList(HashMap<String, String> values)	{
		String rtnStr = null;
		try	{
			String urlStr = domain + eventList;			
			rtnStr = newJsonReturn (urlStr, values);			
		}	catch(Exception ex)	{
			rtnStr = null;
			Log.i("com.solberio.allilocal", "Exception = "+ex.toString());
		}
			
		return rtnStr;
	}
		
	
	/**
	 *	이벤트, 공지사항 지난것 가져오기
	 */
	public String eventExpiredList(HashMap<String, String> values)	{
		String rtnStr = null;
		try	{
			String urlStr = domain + eventExpiredList;			
			rtnStr = newJsonReturn (urlStr, values);			
		}	catch(Exception ex)	{
			rtnStr = null;
			Log.i("com.solberio.allilocal", "Exception = "+ex.toString());
		}
			
		return rtnStr;
	}
	
	
	 /**
     * 즐겨찾기 목록 가져오기
     */
	public String userFavorite(HashMap<String, String> values)  {		
        String rtnStr = null;
		try	{
			String urlStr = domain + userFavorite;			
			rtnStr = newJsonReturn (urlStr, values);			
		}	catch(Exception ex)		{
			rtnStr = null;
			Log.i("com.solberio.allilocal", "Exception = "+ex.toString());
		}
			
		return rtnStr;
	}
	 
	
	/**
     * 즐겨찾기 삭제
     */
	public String userFavoriteDelete(HashMap<String, String> values)  {		
        String rtnStr = null;
		try	{
			String urlStr = domain + userFavoriteDelete;			
			rtnStr = newJsonReturn (urlStr, values);			   	
			
		}	catch(Exception ex)		{
			rtnStr = null;
			Log.i("com.solberio.allilocal", "Exception = "+ex.toString());
		}
			
		return rtnStr;
	}
	
	
	 /**
     * 전화 받아오기
     */
   public String companyCall(String cId)  {		
        String rtnStr = null;
		// Created outside the try block, so a failure while opening preferences is not caught
		// here.
		PreferencesManager pre = new PreferencesManager(mContext);
		try	{
			String urlStr = domain +companyCall;			
			// The map is built here, so the caller only supplies the company id. Its result is the
			// value of "c_id", plus "phone".
			HashMap<String, String> values = new HashMap<String, String>();						
			
			values.put("c_id", cId);
			
			// A phone number saved in preferences takes precedence. The empty-string default from
			// getPhone sends an unset number to the device's own line number instead.
			if (pre.getPhone().length() > 0)	{
				values.put("phone", pre.getPhone());
			}	else 	{
				TelephonyManager tManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
				values.put("phone", tManager.getLine1Number());	
			}	
			
			rtnStr = newJsonReturn (urlStr, values);			
		}	catch(Exception ex)		{
			rtnStr = null;
			Log.i("com.solberio.allilocal", "Exception = "+ex.toString());
		}
			
		return rtnStr;
	}
	 
	
	//배너 이미지 불러오기
	public BitmapDrawable getBannerImage(String id)  {
		BitmapDrawable rtnBitmap = null;
		
		try {
			HttpClient http_client = CustomHttpClient.getDefaultHttpClient();
			// The id is concatenated without URL encoding, so it must already be safe to use in a
			// query string. Banner images always request type=n.
			HttpGet http_get = new HttpGet(imageDomain+c_img_url+"?type=n&img_id="+id);
			HttpResponse response = http_client.execute(http_get);
	
			HttpEntity entityResponse = response.getEntity();
			InputStream ist = entityResponse.getContent();
			
			// BitmapFactory.decodeStream returns null when the bytes are not an image. The
			// drawable is still created and returned in that case, so a non-null result does not
			// guarantee that a bitmap is present.
			rtnBitmap = new BitmapDrawable(BitmapFactory.decodeStream(ist));
			ist.close();
		} catch (Exception ex) {
			// Network and I/O failures end with a null drawable, which is distinct from the
			// undecodable-image case above.
			rtnBitmap = null;
			Log.i("com.solberio.allilocal", "Exception = " + ex.toString());
		}
		
		return rtnBitmap;
	}
}
