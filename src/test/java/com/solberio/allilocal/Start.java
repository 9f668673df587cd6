/*
 * Runs the app's launch for inspection rather than checking it. The test starts Host's server,
 * launches through MainActivity at fixed coordinates into MainTab and waits until tab 1 lists
 * companies. It then prints every text in the window and saves a PNG of it.
 */
package com.solberio.allilocal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.app.ListActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (README): the backend stand-in, then MainActivity under Robolectric through
 * the splash into MainTab. Prints what the screen shows and writes target/start.png.
 * Run with: mvn test -Dtest=Start [-Dstandin.port=8099]
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@After
	public void stop() {
		// Stops the server the test started, even when the test fails.
		Host.stopServer();
	}

	@Test
	public void start() throws Exception {
		System.out.println("stand-in server at " + Host.startServer().getBaseUrl());
		final MainTab main = Host.start(new Intent(Intent.ACTION_MAIN), 37.385255, 127.123206);
		// The tab's activity or its adapter can still be missing while the list loads, hence the
		// null checks.
		Host.waitFor("tab 1's company list", () -> {
			ListActivity list = (ListActivity) Host.tabChild(main, "tab_1");
			return list != null && list.getListAdapter() != null && list.getListView().getCount() > 1;
		});
		View decor = main.getWindow().getDecorView();
		System.out.println("MainTab shows:");
		for (String text : Host.texts(decor))
			System.out.println("  " + text.replace('\n', ' '));
		// The decor must be laid out first, because a zero width or height makes createBitmap
		// throw; the class's native graphics mode makes the canvas hold real pixels.
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		// The path is relative to the working directory, and the target folder must exist for the
		// stream to open.
		File png = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(png);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + png.getAbsolutePath());
	}
}
