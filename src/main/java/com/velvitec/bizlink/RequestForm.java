/*
 * Holds the three fields of a request form, each with a fixed width; the widths 4 + 24 + 84 add up
 * to SIZE, 112, so SIZE has to change with any field width.
 */
package com.velvitec.bizlink;

public class RequestForm {
	public static final int SIZE = 112;
	public static final int SIZE_ACTION_CODE = 4;
	public static final int SIZE_SID = 24;
	public static final int SIZE_DEST_NUMBER = 84;
	
	public String actionCode;
	public String sid;
	public String destNumber; // 착신 번호
	
	public String getActionCode() {
		return actionCode;
	}
	
	public void setActionCode(String actionCode) {
		this.actionCode = actionCode;
	}
	
	public String getSid() {
		return sid;
	}
	
	public void setSid(String sid) {
		this.sid = sid;
	}
	
	public String getDestNumber() {
		return destNumber;
	}
	
	public void setDestNumber(String destNumber) {
		this.destNumber = destNumber;
	}
}
