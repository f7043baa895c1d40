/*
 * Starts two node-red processes once per JVM, each with its own temp user directory holding a copy
 * of the flows file named by the nodered.flows system property, one plain and one with an
 * adminAuth settings file, and waits until each answers. It also builds PlatformData values and
 * name-keyed maps for the preference tests, pumps the UI event loop while waiting for a condition,
 * and collects the widgets of a type from a control tree.
 */
package com.hcl.cloudtools.nodered.ui;

import static org.junit.jupiter.api.Assertions.fail;

import com.hcl.cloudtools.nodered.core.Util;
import com.hcl.cloudtools.nodered.core.prefs.PlatformData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Two node-red servers on loopback ports with the flows of run/flows.json, one with admin auth,
 * started once for all tests, and helpers to wait on the UI thread and to find widgets.
 */
public final class TestSupport {

	public static final String OPEN_URL = "http://localhost:18801";
	public static final String SECURED_URL = "http://localhost:18802";
	/**
	 * No server is started on this port, so calls to it fail.
	 */
	public static final String CLOSED_URL = "http://localhost:18809";
	public static final String USER = "admin";
	/**
	 * Sent as the password on logins to the secured server, which checks it against the users
	 * entry of ADMIN_AUTH.
	 */
	public static final String PASSWORD = "nodered-secret";

	/**
	 * Written as settings.js for the secured server, giving its one user every permission through
	 * '*'.
	 */
	private static final String ADMIN_AUTH = "module.exports = { adminAuth: { type: 'credentials', users: [{ username: '" + USER
			+ "', password: '$2y$08$UIKebsKEFKONGFa0./0WruQUVoDOTqtqs3cW7Mml/h1HP4UHjfHM.', permissions: '*' }] } };";

	/**
	 * Read and set only inside the synchronized method, so concurrent callers start the servers
	 * once.
	 */
	private static boolean started;

	public static synchronized void startNodeRed() throws Exception {
		if (!started) {
			start(OPEN_URL, null);
			start(SECURED_URL, ADMIN_AUTH);
			started = true;
		}
	}

	/**
	 * A null settings writes no settings.js, so node-red runs with its defaults and no admin auth.
	 */
	private static void start(String url, String settings) throws Exception {
		Path dir = Files.createTempDirectory("nodered");
		Files.copy(Path.of(System.getProperty("nodered.flows")), dir.resolve("flows.json"));
		if (settings != null) {
			Files.writeString(dir.resolve("settings.js"), settings);
		}
		// The port is the text after the URL's last colon, 18801 for OPEN_URL; flows.json names
		// the flow file in the user directory, and all output goes to dir/log.
		Process process = new ProcessBuilder("node-red", "-u", dir.toString(), "-p", url.substring(url.lastIndexOf(':') + 1), "flows.json")
				.redirectErrorStream(true).redirectOutput(new File(dir.toFile(), "log")).start();
		// The servers stay up for every test, so a shutdown hook ends each process when the JVM
		// exits.
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		long end = System.currentTimeMillis() + 60000;
		// Polls every 300 ms for up to 60 s, and fails at once with the log as the message if the
		// process has exited.
		while (!Util.validateURL(url)) {
			if (System.currentTimeMillis() > end || !process.isAlive()) {
				fail("node-red did not start on " + url + ": " + Files.readString(dir.resolve("log")));
			}
			Thread.sleep(300);
		}
	}

	public static PlatformData platform(String name, String url, boolean isDefault, boolean admin) {
		PlatformData pd = new PlatformData();
		pd.setName(name);
		pd.setUrl(url);
		pd.setDefault(isDefault);
		pd.setAdminEnabled(admin);
		// Without admin, user and password are empty strings rather than null.
		pd.setUser(admin ? USER : "");
		pd.setPwd(admin ? PASSWORD : "");
		return pd;
	}

	/**
	 * Keyed by name, so of two platforms with the same name only the last is kept.
	 */
	public static HashMap<String, PlatformData> platforms(PlatformData... platformDatas) {
		HashMap<String, PlatformData> map = new HashMap<String, PlatformData>();
		for (PlatformData pd : platformDatas) {
			map.put(pd.getName(), pd);
		}
		return map;
	}

	/**
	 * Runs the event loop of the UI thread until the condition holds, for at most 30 seconds.
	 */
	public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		// Must run on the UI thread: elsewhere Display.getCurrent returns null and readAndDispatch
		// below fails.
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting until " + what);
			}
			// Sleeps only when no event was waiting, so pending UI work runs without delay.
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends Control> List<T> find(Control control, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(control)) {
			// The cast holds because isInstance has just passed.
			found.add((T) control);
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}
}
