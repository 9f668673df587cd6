// Stand-in for the app's backend: plain JDBC over the server's in-memory H2 database.
package standin;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.h2.tools.RunScript;

/**
 * One connection per server; every call is synchronized, so a request's checks and writes are not
 * interleaved with another's. Rows come back as maps keyed by lower-case column label.
 */
public class Db {
	private static final AtomicInteger count = new AtomicInteger();
	private final Connection conn;

	public Db() throws Exception {
		conn = DriverManager.getConnection("jdbc:h2:mem:standin" + count.incrementAndGet(), "sa", "");
		run("/schema.sql");
		run("/seed.sql");
	}

	private void run(String resource) throws Exception {
		try (InputStreamReader in = new InputStreamReader(Db.class.getResourceAsStream(resource), StandardCharsets.UTF_8)) {
			RunScript.execute(conn, in);
		}
	}

	/** Great-circle distance in whole metres; also the SQL function DISTANCE_M. */
	public static int distance(double lat1, double lon1, double lat2, double lon2) {
		double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return (int) Math.round(2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}

	private PreparedStatement prepare(String sql, Object[] args, boolean keys) throws SQLException {
		PreparedStatement ps = keys ? conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : conn.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		return ps;
	}

	public synchronized List<Map<String, Object>> list(String sql, Object... args) throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try (PreparedStatement ps = prepare(sql, args, false); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= md.getColumnCount(); i++)
					row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
				rows.add(row);
			}
		}
		return rows;
	}

	/** The first row, or null. */
	public Map<String, Object> one(String sql, Object... args) throws SQLException {
		List<Map<String, Object>> rows = list(sql, args);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The first column of the first row, or null. */
	public Object value(String sql, Object... args) throws SQLException {
		Map<String, Object> row = one(sql, args);
		return row == null ? null : row.values().iterator().next();
	}

	public synchronized int update(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(sql, args, false)) {
			return ps.executeUpdate();
		}
	}

	/** Runs an INSERT and returns the generated key as a string. */
	public synchronized String insert(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(sql, args, true)) {
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** Stores an uploaded image under a new id and returns the id. */
	public synchronized String saveImage(String kind, byte[] data) throws SQLException {
		String id = "up" + value("SELECT NEXT VALUE FOR upload_seq");
		update("INSERT INTO image (id, kind, data) VALUES (?, ?, ?)", id, kind, data);
		return id;
	}

	public synchronized void close() {
		try {
			conn.createStatement().execute("SHUTDOWN");
			conn.close();
		} catch (SQLException e) {
		}
	}
}
