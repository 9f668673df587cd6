/*
 * Stores app settings and session data in a private SharedPreferences file named "ilocal". Each
 * setter puts one key and commits it immediately. Each getter returns a fixed default when the key
 * is absent, so first-run behaviour depends on those defaults. Instances are cheap and all read
 * the same file.
 */
package com.solberio.allilocal.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {
	private SharedPreferences pref;
	/**
	 * One editor is reused by every setter. Each setter commits right away, so changes are not
	 * batched.
	 */
	private SharedPreferences.Editor saver;
	
	public PreferencesManager(Context ctx) {
		// Each new instance opens the same named file, so values written through one instance are
		// seen by all the others.
		pref = ctx.getSharedPreferences("ilocal", Context.MODE_PRIVATE);
		saver = pref.edit();
	}
	
	public int getSqlVersion()	{
		// Returns 0 until setSqlVersion has been called.
		return pref.getInt("sql", 0);
	}
	
	
	public void setSqlVersion(int sql) {
		saver.putInt("sql", sql);
		// commit writes synchronously and returns a success flag, which is ignored here.
		saver.commit();
	
	}
	
	
	public String getLat()	{
		// Latitude and longitude are stored as strings and concatenated straight into URLs. Until
		// they are set, these fixed default coordinates are used.
		return pref.getString("lat", "37.385255");
	}
	
	
	public String getLon()	{
		return pref.getString("lon", "127.123206");
	}
	
	public void setLat (String lat) {
		saver.putString("lat", lat);
		saver.commit();
	}

	public void setLon (String lon) {
		saver.putString("lon", lon);
		saver.commit();
	}
	
	/**
	 * 로그인 유무 정보.
	 */
	public void setLogin(int state) {
		saver.putInt("login", state);
		saver.commit();
	}
	public int getLogin() {
		// Returns 0 when no login state has been stored.
		return pref.getInt("login", 0);
	}
	
	
	/**
	 * 회원 가입 타입 기록
	 */
	public void setUserType(String userType){
		
		saver.putString("user_type", userType);
		saver.commit();
	}
	public String getUserType() {
		return pref.getString("user_type", "");
	}
	
	/**
	 * 이메일 아이디
	 */
	public void setEmail(String email) {
		saver.putString("id_email", email);
		saver.commit();
	}
	public String getEmail() {
		return pref.getString("id_email", "");
	}
	
	/**
	 * 사용자 닉네임 정보
	 */
	public void setNickName(String NickName) {
		saver.putString("nickname", NickName);
		saver.commit();
	}
	public String getNickName() {
		return pref.getString("nickname", "");
	}
	
	/**
	 * 사용자 번호 설정
	 */
	public void setPhone(String phone){
		saver.putString("phone", phone);
		saver.commit();
	}
	
	public String getPhone(){
		// The empty default is what makes HttpManager.companyCall fall back to the device's line
		// number.
		return pref.getString("phone", "");
	}
	
	
	/**
	 * 자동 로그인 키값
	 */
	public void setAccessCode(String accessCode) {
		saver.putString("access_code", accessCode);
		saver.commit();
	}
	public String getAccessCode() {
		return pref.getString("access_code", "");
	}	
	
	/**
	 * Setting 값 저장
	 */
	
	public void setAdvertise(boolean val) {
		saver.putBoolean("advertise", val);
		saver.commit();
	}
	
	public boolean getAdvertise()	{
		// Each setting toggle reads as true until the user stores a value.
		return pref.getBoolean("advertise", true);
	}	
	
	public void setCoupone(boolean val) {
		saver.putBoolean("coupone", val);
		saver.commit();
	}
	
	public boolean getCoupone()	{
		return pref.getBoolean("coupone", true);
	}
	
	
	public void setGps(boolean val) {
		saver.putBoolean("gps", val);
		saver.commit();
	}
	
	public boolean getGps()	{
		return pref.getBoolean("gps", true);
	}
	
	public void setEtiquette(boolean val) {
		saver.putBoolean("etiquette", val);
		saver.commit();
	}
	
	public boolean getEtiquette()	{
		return pref.getBoolean("etiquette", true);
	}	
	
	public void setSound(boolean val) {
		saver.putBoolean("sound", val);
		saver.commit();
	}
	
	public boolean getSound()	{
		return pref.getBoolean("sound", true);
	}
	
	public void setVibration(boolean val) {
		saver.putBoolean("vibration", val);
		saver.commit();
	}
	
	public boolean getVibration()	{
		return pref.getBoolean("vibration", true);
	}
	
	
	/**
	 * 근접 GPS가 발생되었을때 임시로 보관하는 변수
	 */
	public void setGpsCompany(String val) {
		saver.putString("GpsCompany", val);
		saver.commit();
	}
	
	public String getGpsCompany()	{
		// Unlike the other string getters, this one defaults to null, so callers must handle null.
		return pref.getString("GpsCompany", null);
	}
	
	
	/**
	 * alert timeout 값 저장
	 */
	public void setAlertTimeOut(int val) {
		saver.putInt("AlertTimeOut", val);
		saver.commit();
	}
	
	public int getAlertTimeOut()	{
		// Returns 10 when no value has been stored.
		return pref.getInt("AlertTimeOut", 10);
	}

	
	//event state
	
	public boolean getEvent1()	{
		// Each event flag reads as false until it is set.
		return pref.getBoolean("event1", false);
	}
	
	public boolean getEvent2()	{
		return pref.getBoolean("event2", false);
	}
	
	public boolean getEvent3()	{
		return pref.getBoolean("event3", false);
	}
	
	public boolean getEvent4()	{
		return pref.getBoolean("event4", false);
	}
	
	
	public void setEvent1(boolean var) {
		saver.putBoolean("event1", var);
		saver.commit();		
	}
	
	public void setEvent2(boolean var) {
		saver.putBoolean("event2", var);
		saver.commit();		
	}
	
	public void setEvent3(boolean var) {
		saver.putBoolean("event3", var);
		saver.commit();		
	}
	
	public void setEvent4(boolean var) {
		saver.putBoolean("event4", var);
		saver.commit();		
	}
}
