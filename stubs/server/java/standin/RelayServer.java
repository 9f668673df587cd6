// Stand-in for the BizLink call relay that BizLinkNetworkTask asks for virtual numbers: a TCP listener.
// Each connection brings one RequestForm (112 bytes) and gets one ResponseForm (260 bytes) back, both
// fixed-width UTF-8 fields padded with spaces. A destination keeps the virtual number it was first given
// (table virtual_number); an action code other than the app's gets a result message and no number.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.velvitec.bizlink.RequestForm;
import com.velvitec.bizlink.ResponseForm;

/** Listens on 127.0.0.1 only, one request at a time; stop() ends it. */
public class RelayServer {
	/** The action code the app sends to ask for a virtual number. */
	static final String ASK_VIRTUAL_NUMBER = "36";

	private final Db db;
	private final ServerSocket listener;

	public RelayServer(Db db, int port) throws IOException {
		this.db = db;
		listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(this::serve, "relay stand-in");
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return listener.getLocalPort();
	}

	public void stop() {
		try {
			listener.close();
		} catch (IOException e) {
		}
	}

	private void serve() {
		while (!listener.isClosed()) {
			try (Socket s = listener.accept()) {
				s.setSoTimeout(10000);
				InputStream in = s.getInputStream();
				RequestForm req = new RequestForm();
				req.setActionCode(text(in, RequestForm.SIZE_ACTION_CODE));
				req.setSid(text(in, RequestForm.SIZE_SID));
				req.setDestNumber(text(in, RequestForm.SIZE_DEST_NUMBER));
				s.getOutputStream().write(answer(req));
			} catch (Exception e) {
				if (!listener.isClosed())
					e.printStackTrace();
			}
		}
	}

	/** The ResponseForm for req, as bytes. */
	private byte[] answer(RequestForm req) throws Exception {
		ResponseForm res = new ResponseForm();
		res.setActionCode(req.getActionCode());
		res.setSid(req.getSid());
		res.setDestNumber(req.getDestNumber());
		if (!ASK_VIRTUAL_NUMBER.equals(req.getActionCode())) {
			res.setResultMsg("알 수 없는 요청입니다.");
			res.setVirtualNumber("");
		} else {
			res.setResultMsg("OK");
			res.setVirtualNumber(virtualNumber(req.getDestNumber()));
		}
		ByteBuffer out = ByteBuffer.allocate(ResponseForm.SIZE);
		put(out, res.getActionCode(), ResponseForm.SIZE_ACTION_CODE);
		put(out, res.getResultMsg(), ResponseForm.SIZE_RESULT_MSG);
		put(out, res.getSid(), ResponseForm.SIZE_SID);
		put(out, res.getDestNumber(), ResponseForm.SIZE_DEST_NUMBER);
		put(out, res.getVirtualNumber(), ResponseForm.SIZE_VIRTUAL_NUMBER);
		return out.array();
	}

	/** dest's virtual number: the one it was given before, or a new one from the sequence. */
	private String virtualNumber(String dest) throws Exception {
		synchronized (db) {
			Object known = db.value("SELECT virtual FROM virtual_number WHERE dest = ?", dest);
			if (known != null)
				return (String) known;
			String number = String.format("0507-7000-%04d", ((Number) db.value("SELECT NEXT VALUE FOR virtual_seq")).intValue());
			db.update("INSERT INTO virtual_number (dest, virtual) VALUES (?, ?)", dest, number);
			return number;
		}
	}

	/** The next size bytes of in, trimmed. */
	private static String text(InputStream in, int size) throws IOException {
		byte[] field = in.readNBytes(size);
		if (field.length < size)
			throw new IOException("short request");
		return new String(field, StandardCharsets.UTF_8).trim();
	}

	/** value in UTF-8, padded with spaces to size bytes (cut where longer). */
	private static void put(ByteBuffer out, String value, int size) {
		byte[] text = value.getBytes(StandardCharsets.UTF_8);
		byte[] field = Arrays.copyOf(text, size);
		Arrays.fill(field, Math.min(text.length, size), size, (byte) ' ');
		out.put(field);
	}
}
