// Stand-in for the BizLink call-relay client (com.velvitec.bizlink.BizLinkNetworkTask). Neither
// the library nor its relay server can be had, so no virtual number is ever given: the task
// answers onComplete(null) on the UI thread, and the caller places no call.
package com.velvitec.bizlink;

import android.os.AsyncTask;

public class BizLinkNetworkTask extends AsyncTask<Void, Void, String> {

	public interface TrigerNetwork {
		String onComplete(String result_data);
	}

	private TrigerNetwork trigerNetwork;

	public void setTrigerNetwork(TrigerNetwork trigerNetwork) {
		this.trigerNetwork = trigerNetwork;
	}

	/**
	 * Would ask the relay for a virtual number for destNumber; there is no relay to ask.
	 */
	public void SendDataToNetwork(String destNumber, String actionCode) {
	}

	@Override
	protected String doInBackground(Void... params) {
		// No relay server, so no virtual number comes back.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		if (trigerNetwork != null)
			trigerNetwork.onComplete(result);
	}
}
