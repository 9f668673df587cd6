/*
 * Holds the five fields of a response form with fixed widths: 4 for the action code, 64 for the
 * result message, 24 for sid and 84 each for the destination and virtual numbers, adding up to
 * SIZE, 260. The action code, sid and destination widths match those in RequestForm.
 */
package com.velvitec.bizlink;

public class ResponseForm {
	public static final int SIZE = 260;
	public static final int SIZE_ACTION_CODE = 4;
	public static final int SIZE_RESULT_MSG = 64;
	public static final int SIZE_SID = 24;
	public static final int SIZE_DEST_NUMBER = 84;
	public static final int SIZE_VIRTUAL_NUMBER = 84;
	
	public String actionCode;
	public String resultMsg;
	public String sid;
	public String destNumber; // 착신 번호
	public String virtualNumber;

	public String getActionCode() {
		return actionCode;
	}
	
	public void setActionCode(String actionCode) {
		this.actionCode = actionCode;
	}
	
	public String getResultMsg() {
		return resultMsg;
	}
	
	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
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
	
	public String getVirtualNumber() {
		return virtualNumber;
	}
	
	public void setVirtualNumber(String virtualNumber) {
		this.virtualNumber = virtualNumber;
	}
}
