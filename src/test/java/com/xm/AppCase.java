package com.xm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.xm.texasholdem.loading.LoadingManager;
import com.xm.texasholdem.loading.UpgradeUtils;
import com.xm.utils.ResDownloader;
import com.xm.utils.SaveManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.FileServer;
import standin.Gateway;
import standin.Host;

/**
 * Starts each test as a new process of the app would start: the app's statics, which live on
 * across tests in one sandbox, are set back; what the app prints is kept for the test to read.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected Host host;
	protected File served;
	private final List<Closeable> servers = new ArrayList<>();
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream original;

	@Before
	public void newProcess() throws Exception {
		set(SaveManager.class, "s_SaveManager", null);
		SaveManager.Create(app);
		set(LoadingManager.class, "m_Context", null);
		set(ResDownloader.class, "mCurrentDownloadType", 0);
		UpgradeUtils.mContext = app;
		original = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				original.write(b);
				printed.write(b);
			}
		}, true));
		served = Files.createTempDirectory("served").toFile();
		host = new Host();
	}

	@After
	public void restoreOutput() throws IOException {
		closeServers();
		System.setOut(original);
	}

	protected void closeServers() throws IOException {
		for (Closeable server : servers) {
			server.close();
		}
		servers.clear();
	}

	protected static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected void gateway(Gateway.Offer apk, Gateway.Offer so, Gateway.Offer res, boolean maintenance) throws IOException {
		servers.add(new Gateway(apk, so, res, maintenance));
	}

	/** A file server on a free loopback port that serves the folder served. */
	protected FileServer files() throws IOException {
		FileServer files = new FileServer(served, 0);
		servers.add(files);
		return files;
	}

	protected void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	protected String printed() {
		return printed.toString();
	}

	protected void runUntil(BooleanSupplier done) {
		assertTrue("the app did not get there in time", host.runUntil(done, 30000));
	}

	/** Waits for a dialog and checks its title, message and, in order, its positive and negative buttons. */
	protected AlertDialog dialogSays(int title, int message, int... buttons) {
		runUntil(() -> host.dialog() != null);
		AlertDialog dialog = host.dialog();
		assertEquals(app.getString(title), shadowOf(dialog).getTitle().toString());
		assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
		int[] which = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE };
		for (int i = 0; i < buttons.length; i++) {
			assertEquals(app.getString(buttons[i]), dialog.getButton(which[i]).getText().toString());
		}
		return dialog;
	}

	/** Writes a zip of random bytes into the served folder, cut off halfway as by a broken download. */
	protected void cutZip(String name) throws IOException {
		byte[] picture = new byte[100000];
		new Random(7).nextBytes(picture);
		zip(name, "image/cut.png", picture);
		try (RandomAccessFile cut = new RandomAccessFile(new File(served, name), "rw")) {
			cut.setLength(cut.length() / 2);
		}
	}

	/** Writes a zip into the served folder: entry names and their contents, in pairs. */
	protected void zip(String name, Object... entries) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(served, name)))) {
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) entries[i]));
				Object content = entries[i + 1];
				zip.write(content instanceof byte[] ? (byte[]) content : content.toString().getBytes("UTF-8"));
			}
		}
	}
}
