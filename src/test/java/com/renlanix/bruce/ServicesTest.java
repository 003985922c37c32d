/*
 * Checks the driver's device services, each called by name through Host.call on a freshly launched
 * activity whose surface has been created. It covers chunked web fetches against a local HTTP
 * server, network and location availability, and location fixes reaching the engine. It also
 * covers the device id, time zone offset, paths and logging, the keep-screen-on flag, opening a
 * URL, and the licence result of the current activity.
 */
package com.renlanix.bruce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import com.renlanix.pocketsat3.PocketSat3;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	/**
	 * Set anew before each test; the licence test replaces it, and call always targets the current
	 * value.
	 */
	private PocketSat3 activity;

	@Before
	public void launch() {
		activity = Host.launch().get();
		Host.createSurface(activity);
	}

	private Object call(String name, Object... args) throws Exception {
		return Host.call(activity, name, args);
	}

	@Test
	public void webFetchReadsInChunksThenReportsDoneOrItsError() throws Exception {
		// Port 0 asks for any free port, and binding to loopback keeps the server local.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "ISS (ZARYA)".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		Object fetch;
		try {
			// The server is stopped as soon as jniMethod10 returns, yet the reads below still
			// receive the whole body.
			fetch = call("jniMethod10", "http://127.0.0.1:" + server.getAddress().getPort() + "/tle");
		} finally {
			server.stop(0);
		}
		// jniMethod11 returns up to 5 characters per call, so the 11-character body splits into 5,
		// 5 and 1.
		assertEquals("ISS (", call("jniMethod11", fetch, 5));
		assertEquals("ZARYA", call("jniMethod11", fetch, 5));
		assertEquals(")", call("jniMethod11", fetch, 5));
		// The status stays at fetching until a read comes back empty; only then does it become
		// done.
		assertEquals(BruceWebFetcher.FetcherThread.kStatusFetching, call("jniMethod12", fetch));
		assertEquals("", call("jniMethod11", fetch, 5));
		assertEquals(BruceWebFetcher.FetcherThread.kStatusDone, call("jniMethod12", fetch));

		Object malformed = call("jniMethod10", "no url");
		// A URL without a scheme fails at opening, and reading such a fetch gives an empty string.
		assertEquals(BruceWebFetcher.FetcherThread.kStatusErrOpening, call("jniMethod12", malformed));
		assertEquals("", call("jniMethod11", malformed, 5));

		int closedPort;
		// Binding port 0 and then closing the socket yields a port with no listener, so connecting
		// to it is refused.
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		Object refused = call("jniMethod10", "http://127.0.0.1:" + closedPort + "/tle");
		// A refused connection is reported as a reading error, not an opening one.
		assertEquals(BruceWebFetcher.FetcherThread.kStatusErrReading, call("jniMethod12", refused));
		assertEquals("", call("jniMethod11", refused, 5));
	}

	@Test
	public void networkIsAvailableWhenConnectingAndNotWithoutOne() throws Exception {
		ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
		// A network that is still connecting already counts as available, while no active network
		// does not.
		assertEquals(true, call("jniMethod13"));
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(false, call("jniMethod13"));
	}

	@Test
	public void fixesReachTheEngineBetweenStartAndStopOfUpdates() throws Exception {
		ShadowLocationManager location = shadowOf(activity.getSystemService(LocationManager.class));
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertEquals(false, call("jniMethod14"));
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// One enabled provider, here the network one, is enough for jniMethod14 to report true.
		assertEquals(true, call("jniMethod14"));

		call("jniMethod15");
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(51.5);
		fix.setLongitude(-0.12);
		fix.setAltitude(35);
		fix.setAccuracy(8);
		location.simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		Host.glThread(activity);
		List<String> engine = Host.engine();
		// Latitude, longitude, altitude and accuracy arrive in that order; whole values such as 35
		// and 8 are printed without a decimal part.
		assertEquals("nativeHandleGeolocation 51.5 -0.12 35 8", engine.get(engine.size() - 1));

		call("jniMethod16");
		fix.setLatitude(52);
		location.simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		Host.glThread(activity);
		// After jniMethod16 the second fix adds no engine line.
		assertEquals(engine, Host.engine());
	}

	@Test
	public void deviceIdTimeZoneAndPathsComeFromTheDevice() throws Exception {
		ShadowTelephonyManager phone = shadowOf(activity.getSystemService(TelephonyManager.class));
		phone.setDeviceId("123456789");
		assertEquals(52780262L, call("jniMethod4"));
		phone.setDeviceId(null);
		long fallback = (Long) call("jniMethod4");
		// Without an id, jniMethod4 gives an eight-digit fallback whose second digit is 2.
		assertTrue(Long.toString(fallback).matches("[1-9]2\\d{6}"));
		phone.setDeviceId("000000000");
		// An all-zero id and a six-digit id both give the same value as a missing one.
		assertEquals(fallback, call("jniMethod4"));
		phone.setDeviceId("123456");
		assertEquals(fallback, call("jniMethod4"));

		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			// Kolkata is UTC+5:30, and jniMethod19 returns that offset in hours, 5.5.
			assertEquals(5.5, (Double) call("jniMethod19"), 0);
		} finally {
			// Restoring the JVM default keeps later tests in their usual time zone.
			TimeZone.setDefault(zone);
		}
		assertEquals(activity.getFilesDir().getAbsolutePath(), call("jniMethod3"));
		assertEquals(activity.getPackageResourcePath(), call("jniMethod2"));
		// jniMethod1 writes its text as a message under the Bruce NDK log tag.
		call("jniMethod1", "hello");
		List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("Bruce NDK");
		assertEquals("hello", log.get(log.size() - 1).msg);
	}

	@Test
	public void keepScreenOnSetsAndClearsTheWindowFlag() throws Exception {
		call("jniMethod8", true);
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// jniMethod7 reports the flag that jniMethod8 set.
		assertEquals(true, call("jniMethod7"));
		call("jniMethod8", false);
		assertEquals(0, activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals(false, call("jniMethod7"));
	}

	@Test
	public void openUrlStartsAViewer() throws Exception {
		call("jniMethod20", "https://example.org/passes");
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(Uri.parse("https://example.org/passes"), viewer.getData());
	}

	/** An activity whose licence check has failed. */
	public static class Unlicensed extends PocketSat3 {
		/**
		 * Only lvlPassed is overridden, so the driver sees a failed licence check while everything
		 * else stays as in PocketSat3.
		 */
		@Override
		public boolean lvlPassed() {
			return false;
		}
	}

	@Test
	public void licenceResultIsTheRunningActivitys() throws Exception {
		assertEquals(true, call("jniMethod21"));
		// Rebinding the field makes call use this second activity's driver, whose licence check
		// fails.
		activity = Robolectric.buildActivity(Unlicensed.class).setup().get();
		assertEquals(false, call("jniMethod21"));
	}
}
