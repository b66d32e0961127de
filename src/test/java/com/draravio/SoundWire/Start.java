package com.draravio.SoundWire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start: Robolectric is the host, and this class does the host's part that Robolectric
 * leaves out. It binds the real SoundWireService, hands each started intent to it, and moves the
 * main looper along with real time. Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	static SoundWireService service;
	static ActivityController<SoundWire> controller;
	private static int startId;

	// Clears what the app keeps in static fields, then binds the service and launches SoundWire.
	static SoundWire launch() throws Exception
	{
		SoundWire.quitAudioThread = true;
		SoundWire.exitApp = false;
		SoundWire.serviceStarted = false;
		SoundWire.effectsPanelAvailable = false;
		PreferencesFromXml.instance = null;
		for(String name : new String[] {"signatureChecked", "wasConnected", "connectedState", "previousNativeAudio"})
			setStatic(name, false);
		for(String name : new String[] {"retryCount", "pendingErrorCode"})
			setStatic(name, 0);
		// The host decodes the disconnect sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));

		Application application = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(SoundWireService.class).create().get();
		Intent bind = new Intent(application, SoundWireService.class);
		// The activity's bind gets the same service instance that run feeds started intents to.
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(application, SoundWireService.class), service.onBind(bind));
		// Start ids count from 1 again for each launch.
		startId = 0;
		controller = Robolectric.buildActivity(SoundWire.class).setup();
		// Robolectric records the activity's bindService as a start too; only startService starts it.
		shadowOf(application).clearStartedServices();
		// Lets work posted during setup run before the test starts.
		run(100);
		return controller.get();
	}

	static void setStatic(String name, Object value) throws Exception
	{
		Field field = SoundWire.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	// Runs the app for the given real time: started intents reach the service, and the main
	// looper's clock follows the real one.
	static void run(long millis) throws InterruptedException
	{
		for(long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; )
		{
			Intent started;
			while((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
				service.onStartCommand(started, 0, ++startId);
			// Worker threads run in real time, so the sleep gives them a chance to post before the
			// looper runs 10 ms.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	// Runs until the condition holds, for at most the given real time.
	static boolean runUntil(long millis, java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		// Returns true at once if the condition already holds. It gives false only after the time
		// is up and the condition still fails.
		for(long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); run(20))
			if(System.currentTimeMillis() > end) return false;
		return true;
	}

	// Types the server and taps the connect button.
	static void connect(SoundWire wire, String server)
	{
		wire.serverEdit.setText(server);
		wire.connectButton.performClick();
	}

	// Asks the running session to quit and waits for the screen to reset.
	static void quit(SoundWire wire) throws Exception
	{
		SoundWire.quitAudioThread = true;
		org.junit.Assert.assertTrue(runUntil(5000, () -> wire.connectButton.isEnabled()));
	}

	static String toast(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}

	// Writes settings, before a start or while running.
	static void settings(Object... pairs)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// Arguments alternate key and value. Booleans are stored as booleans and everything else
		// as strings, so 1234 becomes "1234".
		for(int i = 0; i < pairs.length; i += 2)
			if(pairs[i + 1] instanceof Boolean) editor.putBoolean((String)pairs[i], (Boolean)pairs[i + 1]);
			else editor.putString((String)pairs[i], "" + pairs[i + 1]);
		// commit has written by the time it returns, so the call's effects can be asserted right
		// after.
		editor.commit();
	}

	// A loopback UDP port that nothing listens on.
	static int freePort() throws Exception
	{
		// The probe closes on return, so nothing is bound to the port it gives back.
		try(DatagramSocket probe = new DatagramSocket(0))
		{
			return probe.getLocalPort();
		}
	}

	// Ends any session and the service's worker thread.
	static void stop() throws InterruptedException
	{
		SoundWire.quitAudioThread = true;
		// Gives threads 500 ms to see the quit flag before the service is destroyed.
		run(500);
		service.onDestroy();
	}

	static void screenshot(SoundWire wire, String path) throws Exception
	{
		View decor = wire.getWindow().getDecorView();
		// The decor view must already be laid out, since a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try(FileOutputStream out = new FileOutputStream(path))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void start() throws Exception
	{
		SoundWire wire = launch();
		run(4000);
		screenshot(wire, "target/start.png");
		System.out.println("Title: " + wire.getSupportActionBar().getTitle());
		System.out.println("Server field: " + wire.serverEdit.getText());
		System.out.println("Connect button enabled: " + wire.connectButton.isEnabled());
		System.out.println("Screenshot: target/start.png");
		stop();
	}
}
