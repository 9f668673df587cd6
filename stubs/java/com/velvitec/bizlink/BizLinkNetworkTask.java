// Stand-in for the BizLink call-relay client (com.velvitec.bizlink.BizLinkNetworkTask), written from its
// caller, CallManager. SendDataToNetwork fills a RequestForm and hands its 112 fixed-width bytes to the
// task; the task sends them to the relay at relay_host:relay_port, reads the 260-byte ResponseForm and
// answers its virtual number to onComplete on the UI thread, or null when the relay gives none or can't
// be reached. Each field is UTF-8, padded with spaces to its size.
package com.velvitec.bizlink;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class BizLinkNetworkTask extends AsyncTask<Void, Void, String> {

	/** The relay's address and the sid sent with each request: a setting, as ILocalSingleton.svr_url is. */
	public static String relay_host = "127.0.0.1";
	public static int relay_port = 7070;
	public static String sid = "allilocal";

	public interface TrigerNetwork {
		String onComplete(String result_data);
	}

	private TrigerNetwork trigerNetwork;
	private final BlockingQueue<byte[]> request = new ArrayBlockingQueue<byte[]>(1);

	public void setTrigerNetwork(TrigerNetwork trigerNetwork) {
		this.trigerNetwork = trigerNetwork;
	}

	/**
	 * Asks the relay for a virtual number for destNumber; the task started by execute() sends it.
	 */
	public void SendDataToNetwork(String destNumber, String actionCode) {
		RequestForm form = new RequestForm();
		form.setActionCode(actionCode);
		form.setSid(sid);
		form.setDestNumber(destNumber);
		ByteBuffer out = ByteBuffer.allocate(RequestForm.SIZE);
		out.put(pad(form.getActionCode(), RequestForm.SIZE_ACTION_CODE)).put(pad(form.getSid(), RequestForm.SIZE_SID))
				.put(pad(form.getDestNumber(), RequestForm.SIZE_DEST_NUMBER));
		request.offer(out.array());
	}

	/** Waits for the request, sends it and reads the answer; null when there is no virtual number. */
	@Override
	protected String doInBackground(Void... params) {
		byte[] answer = new byte[ResponseForm.SIZE];
		try (Socket socket = new Socket()) {
			byte[] data = request.poll(10, TimeUnit.SECONDS);
			if (data == null)
				return null;
			socket.connect(new InetSocketAddress(relay_host, relay_port), 5000);
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(data);
			new DataInputStream(socket.getInputStream()).readFully(answer);
		} catch (Exception e) {
			return null;
		}
		ByteBuffer in = ByteBuffer.wrap(answer);
		ResponseForm form = new ResponseForm();
		form.setActionCode(field(in, ResponseForm.SIZE_ACTION_CODE));
		form.setResultMsg(field(in, ResponseForm.SIZE_RESULT_MSG));
		form.setSid(field(in, ResponseForm.SIZE_SID));
		form.setDestNumber(field(in, ResponseForm.SIZE_DEST_NUMBER));
		form.setVirtualNumber(field(in, ResponseForm.SIZE_VIRTUAL_NUMBER));
		return form.getVirtualNumber().isEmpty() ? null : form.getVirtualNumber();
	}

	@Override
	protected void onPostExecute(String result) {
		if (trigerNetwork != null)
			trigerNetwork.onComplete(result);
	}

	/** value in UTF-8, cut or padded with spaces to size bytes. */
	private static byte[] pad(String value, int size) {
		byte[] text = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
		byte[] out = Arrays.copyOf(text, size);
		Arrays.fill(out, Math.min(text.length, size), size, (byte) ' ');
		return out;
	}

	/** The next size bytes of in as trimmed text. */
	private static String field(ByteBuffer in, int size) {
		byte[] b = new byte[size];
		in.get(b);
		return new String(b, StandardCharsets.UTF_8).trim();
	}
}
