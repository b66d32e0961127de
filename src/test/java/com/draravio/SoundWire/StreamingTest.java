/*
 * Streams real audio from end to end. Each test runs a separate Java server process on a free
 * loopback port and collects its output lines, then launches the activity and connects. Meanwhile
 * a listener on Robolectric's AudioTrack counts every written buffer as silent or loud. Server
 * lines show when clients arrive and what greeting they send. The counters show playback, muting
 * and restarts, and toasts, notifications, locks and broadcasts show the rest. tearDown removes
 * the listener, stops the app, then kills the server process.
 */
package com.draravio.SoundWire;

import static com.draravio.SoundWire.Start.connect;
import static com.draravio.SoundWire.Start.freePort;
import static com.draravio.SoundWire.Start.launch;
import static com.draravio.SoundWire.Start.quit;
import static com.draravio.SoundWire.Start.run;
import static com.draravio.SoundWire.Start.runUntil;
import static com.draravio.SoundWire.Start.settings;
import static com.draravio.SoundWire.Start.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.draravio.SoundWireFree.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StreamingTest
{
	private Process server;
	private int port;
	/**
	 * Written by the reader thread and read by the test thread, hence a copy-on-write list.
	 */
	private final List<String> serverLines = new CopyOnWriteArrayList<>();
	private final AtomicInteger loudPackets = new AtomicInteger(), silentPackets = new AtomicInteger();
	private final ShadowAudioTrack.OnAudioDataWrittenListener audio = (track, data, format) ->
	{
		// A buffer counts as silent only if every byte is zero; a single non-zero byte makes it
		// loud.
		boolean silent = true;
		for(byte b : data) silent &= b == 0;
		(silent ? silentPackets : loudPackets).incrementAndGet();
	};

	// Starts the server stand-in on a free loopback port.
	private void startServer(int seconds) throws Exception
	{
		port = freePort();
		// Runs the server as a single Java source file with the JDK launcher, passing the port and
		// a number of seconds. The tests that pass 1 expect the server to end the session on its
		// own.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/StreamServer.java", "" + port, "" + seconds)
				.directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true).start();
		// Merged stdout and stderr are read line by line until the process closes its output.
		Thread reader = new Thread(() ->
		{
			try(BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream())))
			{
				for(String line; (line = in.readLine()) != null; ) serverLines.add(line);
			}
			catch(Exception e) { }
		});
		// A daemon thread cannot keep the JVM alive if the process outlives the test.
		reader.setDaemon(true);
		reader.start();
		// Startup includes compiling the source file, so the test waits up to 20 seconds for the
		// first output line before connecting.
		assertTrue(runUntil(20000, () -> !serverLines.isEmpty()));
		// The ShadowAudioTrack listeners are static, so this one is added here and removed in
		// tearDown.
		ShadowAudioTrack.addAudioDataListener(audio);
	}

	// Starts the server stand-in, then the app, and connects to the server.
	private SoundWire streamFrom(int seconds) throws Exception
	{
		startServer(seconds);
		SoundWire wire = launch();
		connect(wire, "localhost:" + port);
		return wire;
	}

	private long clients()
	{
		// Each accepted connect prints one line starting with "Client", so the count equals the
		// number of sessions the server has seen.
		return serverLines.stream().filter(l -> l.startsWith("Client")).count();
	}

	private boolean clientSeen(int count) throws Exception
	{
		return runUntil(5000, () -> clients() >= count);
	}

	private static String notificationTitle()
	{
		NotificationManager manager = (NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The app posts its notification under id 1, and its title shows whether a session is
		// connected.
		return shadowOf(manager).getNotification(1).extras.getString("android.title");
	}

	@After
	public void tearDown() throws Exception
	{
		ShadowAudioTrack.removeAudioDataListener(audio);
		Start.stop();
		if(server != null) server.destroy();
	}

	@Test
	public void connectButtonStreamsFromTypedServer() throws Exception
	{
		settings("do_name", "phone");
		SoundWire wire = streamFrom(0);
		assertTrue(clientSeen(1));
		assertTrue(runUntil(3000, () -> loudPackets.get() > 10));
		run(300);
		// The second server line carries the client's greeting. It holds the stored name and the
		// default buffer, reliable, steer and bitrate values.
		assertTrue(serverLines.get(1).endsWith("name=phone buffer=131072 reliable=1 steer=1 bitrate=0"));
		assertFalse(wire.connectButton.isEnabled());
		assertEquals("SoundWire connected", notificationTitle());
		assertEquals("localhost:" + port, wire.sharedPreferences.getString("do_server", ""));
	}

	@Test
	public void commaSeparatesPortAndBadPortKeepsWholeTextAsHost() throws Exception
	{
		startServer(0);
		SoundWire wire = launch();
		// A comma is accepted in place of a colon between host and port.
		connect(wire, "localhost," + port);
		assertTrue(clientSeen(1));
		quit(wire);
		// A port that is not a number leaves the whole text as the host name, so the lookup fails.
		connect(wire, "localhost:abc");
		assertTrue(runUntil(3000, () -> toast(R.string.ERR_ENET_SERVER_LOOKUP).equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void enterLongPressAndStartSettingConnect() throws Exception
	{
		startServer(0);
		// With connect-on-start set and the port stored, launch connects by itself, with no tap.
		settings("do_port", port, "do_connectonstart", true);
		SoundWire wire = launch();
		assertTrue(clientSeen(1));
		quit(wire);
		wire.serverEdit.setText("localhost:" + port);
		// Enter in the server field connects just as the button does.
		wire.serverEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(clientSeen(2));
		quit(wire);
		wire.serverEdit.setText("");
		// A long-press with an empty field connects by auto-locate over the stored port and
		// records that the last connect used auto-locate.
		wire.connectButton.performLongClick();
		assertEquals(wire.autoLocateText, wire.serverEdit.getText().toString());
		assertTrue(clientSeen(3));
		assertTrue(wire.sharedPreferences.getBoolean("do_lastconnectautolocate", false));
	}

	@Test
	public void menuDisconnectEndsSessionQuietly() throws Exception
	{
		AtomicInteger sounds = new AtomicInteger();
		// Counts every MediaPlayer created, which is how an end-of-session sound would show.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.incrementAndGet());
		SoundWire wire = streamFrom(0);
		assertTrue(runUntil(5000, () -> loudPackets.get() > 0));
		assertTrue(wire.wakeLock.isHeld() && wire.wifiLock.isHeld());
		shadowOf(wire).clickMenuItem(R.id.menu_disconnect);
		assertTrue(runUntil(5000, () -> wire.connectButton.isEnabled()));
		// Waits a further three seconds, so a delayed sound would still be counted.
		run(3000);
		assertEquals(0, sounds.get());
		assertEquals("SoundWire", notificationTitle());
		assertFalse(wire.wakeLock.isHeld() || wire.wifiLock.isHeld());
	}

	@Test
	public void serverEndingSessionPlaysSoundAndReconnectsWhenSet() throws Exception
	{
		AtomicInteger sounds = new AtomicInteger();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.incrementAndGet());
		settings("do_autoreconnect", true);
		SoundWire wire = streamFrom(1);
		// The server ends the first session after a second, and auto-reconnect brings a second
		// client. The end plays one sound.
		assertTrue(clientSeen(2));
		assertEquals(1, sounds.get());
		// With reconnect and sounds both off, the next session end neither plays a sound nor
		// brings a third client, as the 2.5-second wait shows.
		settings("do_autoreconnect", false, "do_disablesounds", true);
		assertTrue(runUntil(5000, () -> wire.connectButton.isEnabled()));
		run(2500);
		assertEquals(1, sounds.get());
		assertEquals(2, clients());
	}

	@Test
	public void errorsBecomeNotices() throws Exception
	{
		SoundWire wire = launch();
		// Nothing listens on the port: connect failed, retried with auto-reconnect.
		int port = freePort();
		settings("do_autoreconnect", true);
		connect(wire, "localhost:" + port);
		assertTrue(runUntil(3000, () -> toast(R.string.ERR_ENET_CONNECT).equals(ShadowToast.getTextOfLatestToast())));
		// Clearing the toast and seeing the same error again shows that auto-reconnect retried the
		// connect.
		ShadowToast.reset();
		assertTrue(runUntil(5000, () -> toast(R.string.ERR_ENET_CONNECT).equals(ShadowToast.getTextOfLatestToast())));
		settings("do_autoreconnect", false);
		quit(wire);
		// A start that reaches the service without the activity.
		Start.service.setSoundWire(null);
		wire.connectButton.performClick();
		assertTrue(runUntil(5000, () -> toast(R.string.ERR_SERVICE_START).equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(wire.connectButton.isEnabled());
		// The service not bound.
		wire.connectAllowed = false;
		wire.connectButton.performClick();
		assertEquals(toast(R.string.ERR_SERVICE_NOT_BOUND), ShadowToast.getTextOfLatestToast());
		assertTrue(wire.connectButton.isEnabled());
	}

	@Test
	public void phoneCallMutesStream() throws Exception
	{
		SoundWire wire = streamFrom(0);
		assertTrue(runUntil(5000, () -> loudPackets.get() > 0));
		TelephonyManager telephony = (TelephonyManager)wire.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// The counts are taken before each wait, so only buffers written after the call-state
		// change are compared.
		int silent = silentPackets.get();
		assertTrue(runUntil(3000, () -> silentPackets.get() > silent + 10));
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		int loud = loudPackets.get();
		assertTrue(runUntil(3000, () -> loudPackets.get() > loud + 10));
	}

	private static boolean levelsSent()
	{
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.draravio.custom.intent.action.VUDATA".equals(i.getAction()));
	}

	@Test
	public void levelsBroadcastOnlyWithLevelMeterInstalled() throws Exception
	{
		SoundWire wire = streamFrom(0);
		assertTrue(runUntil(5000, () -> loudPackets.get() > 10));
		assertFalse(levelsSent());
		quit(wire);
		// Once the level-meter activity is present, the next session sends level broadcasts.
		shadowOf(wire.getPackageManager()).addActivityIfNotPresent(new android.content.ComponentName("com.draravio.musicvu", "com.draravio.musicvu.MusicVU"));
		wire.connectButton.performClick();
		assertTrue(runUntil(5000, StreamingTest::levelsSent));
	}

	@Test
	public void trialTimeoutStopsReconnect() throws Exception
	{
		settings("do_autoreconnect", true);
		SoundWire wire = streamFrom(1);
		assertTrue(clientSeen(1));
		// The session ends with the trial-timeout code.
		assertTrue(runUntil(3000, () -> serverLines.stream().anyMatch(l -> l.startsWith("Session ended"))));
		// Shows the error dialog for code 30 directly, then waits for the screen to reset.
		wire.showError(30);
		assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(runUntil(5000, () -> wire.connectButton.isEnabled()));
		run(2500);
		// Despite auto-reconnect, only one client reaches the server within 2.5 seconds.
		assertEquals(1, clients());
	}

	@Test
	public void noticesWhilePausedShownOnResumeErrorFirst() throws Exception
	{
		SoundWire wire = launch();
		Start.controller.pause();
		((android.net.wifi.WifiManager)wire.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		int port = freePort();
		connect(wire, "localhost:" + port);
		assertTrue(runUntil(5000, () -> wire.connectButton.isEnabled()));
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		// Resuming shows the held connect error as the latest toast.
		Start.controller.resume();
		assertEquals(toast(R.string.ERR_ENET_CONNECT), ShadowToast.getTextOfLatestToast());
	}
}
