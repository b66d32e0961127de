/*
 * Checks the preferences screen and how the running main activity handles preference writes. Most
 * tests launch the activity first, write values through Start.settings, then read back stored
 * strings, fields, toasts, dialogs or log lines. openSettings builds the preferences activity on
 * its own when a test needs the screen itself. tearDown restores the native-library flag that one
 * test clears, then stops any session.
 */
package com.draravio.SoundWire;

import static com.draravio.SoundWire.Start.connect;
import static com.draravio.SoundWire.Start.launch;
import static com.draravio.SoundWire.Start.run;
import static com.draravio.SoundWire.Start.settings;
import static com.draravio.SoundWire.Start.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.draravio.SoundWireFree.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	@After
	public void tearDown() throws Exception
	{
		// screenHidesEntriesAndKeepsNativeAudioOnlyWithLibrary sets this flag to false. Restoring
		// it keeps later tests from seeing the library as missing.
		SoundWire.nativeLoaded = true;
		Start.stop();
	}

	private static PreferencesFromXml openSettings()
	{
		// Builds a new preferences activity and takes it through creation, start and resume.
		return Robolectric.buildActivity(PreferencesFromXml.class).setup().get();
	}

	@Test
	public void screenHidesEntriesAndKeepsNativeAudioOnlyWithLibrary() throws Exception
	{
		launch();
		PreferencesFromXml screen = openSettings();
		// These keys are absent from the built screen, while the port and native-audio entries
		// remain.
		for(String key : new String[] {"do_reliable", "do_promode", "do_latencysteer", "do_buffersize_ms"})
			assertNull(key, screen.findPreference(key));
		assertNotNull(screen.findPreference("do_port"));
		assertNotNull(screen.findPreference("do_nativeaudio"));
		// With the native library marked as not loaded, a newly built screen leaves out the
		// native-audio entry.
		SoundWire.nativeLoaded = false;
		assertNull(openSettings().findPreference("do_nativeaudio"));
	}

	@Test
	public void nativeAudioListShowsSummariesCheckedValueAndNotice() throws Exception
	{
		// With the low-latency feature and a rate of 48000, clicking the entry shows the notice
		// with 48000 / 1000 = 48.0.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY, true);
		launch();
		Start.setStatic("optimalSampleRate", 48000);
		PreferencesFromXml screen = openSettings();
		ListView list = screen.getListView();
		ListAdapter items = list.getAdapter();
		int position = 0;
		while(items.getItem(position) != screen.findPreference("do_nativeaudio")) ++position;
		list.performItemClick(null, position, 0);
		run(100);
		assertEquals(String.format(toast(R.string.msg_nativeaudio_ll), 48.0), ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView rows = dialog.getListView();
		String[] summaries = screen.getResources().getStringArray(R.array.nativeaudio_summaries);
		// Each of the three rows shows its summary. With the stored value, only the third row,
		// index 2, is checked.
		for(int i = 0; i < 3; ++i)
		{
			View row = rows.getAdapter().getView(i, null, rows);
			assertEquals(summaries[i], ((TextView)row.findViewById(R.id.text2)).getText().toString());
			assertEquals(i == 2, ((RadioButton)row.findViewById(R.id.radio)).isChecked());
		}
		// Clicking the second row stores the string "1".
		rows.performItemClick(null, 1, 0);
		run(100);
		assertEquals("1", Start.controller.get().sharedPreferences.getString("do_nativeaudio", ""));
	}

	@Test
	public void invalidValuesRevertAndLimitsApply() throws Exception
	{
		SoundWire wire = launch();
		// Each bad value is corrected on write. "abc" falls back to 131072 for both the stored
		// buffer size and the field; 9000 ms is capped at 8000; port 70000 reverts to 59010; mode
		// 3 becomes 2.
		settings("do_buffersize", "abc", "do_buffersize_ms", "9000", "do_port", "70000", "do_nativeaudio", "3");
		assertEquals("131072", wire.sharedPreferences.getString("do_buffersize", ""));
		assertEquals(131072, wire.bufferSize);
		assertEquals("8000", wire.sharedPreferences.getString("do_buffersize_ms", ""));
		assertEquals("59010", wire.sharedPreferences.getString("do_port", ""));
		assertEquals("2", wire.sharedPreferences.getString("do_nativeaudio", ""));
		// A zero buffer time becomes 743, and a non-numeric port reverts to 59010 again.
		settings("do_buffersize_ms", "0", "do_port", "x");
		assertEquals("743", wire.sharedPreferences.getString("do_buffersize_ms", ""));
		assertEquals("59010", wire.sharedPreferences.getString("do_port", ""));
	}

	@Test
	public void fullTextSwitchesServerInputType() throws Exception
	{
		SoundWire wire = launch();
		// Turning on full text changes the server field's input type from 8211 to 17.
		assertEquals(8211, wire.serverEdit.getInputType());
		settings("do_serverfulltext", true);
		assertEquals(17, wire.serverEdit.getInputType());
	}

	@Test
	public void bitRateFiveWarnsOnlyWithSettingsOpen() throws Exception
	{
		launch();
		// Without the settings screen open, picking bitrate 5 shows no dialog.
		settings("do_bitrate", "5");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Writing 2 first makes the next write of 5 a real change. SharedPreferences notifies
		// listeners only when a value differs.
		settings("do_bitrate", "2");
		openSettings();
		settings("do_bitrate", "5");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void unknownKeysLoggedAndKeysWrittenElsewhereNot() throws Exception
	{
		launch();
		// Only the unknown key is logged. The other two are keys the app writes elsewhere, so they
		// are passed over without a log line.
		settings("do_unknown", "1", "drt", "1", "do_lastconnectautolocate", true);
		String logs = ShadowLog.getLogsForTag("SoundWire").toString();
		assertTrue(logs.contains("unknown preferences key = 'do_unknown'"));
		assertFalse(logs.contains("'drt'") || logs.contains("'do_lastconnectautolocate'"));
	}

	@Test
	public void changeWhileStreamingReconnectsOrTellsUser() throws Exception
	{
		SoundWire wire = launch();
		// While idle, a change neither schedules a reconnect nor shows a toast.
		settings("do_bitrate", "3");
		assertFalse(wire.reconnectPending);
		assertNull(ShadowToast.getTextOfLatestToast());
		try(DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			connect(wire, "localhost:" + silent.getLocalPort());
			run(200);
			// With reconnect-on-change off, a port change during a pending connect only tells the
			// user to reconnect.
			settings("do_autoreconnectsettingschange", false);
			settings("do_port", "1000");
			assertFalse(wire.reconnectPending || SoundWire.quitAudioThread);
			assertEquals(toast(R.string.disconnect_reconnect), ShadowToast.getTextOfLatestToast());
			// With reconnect-on-change on, a bitrate change marks a reconnect as pending and asks
			// the audio thread to quit.
			settings("do_autoreconnectsettingschange", true);
			settings("do_bitrate", "4");
			assertTrue(wire.reconnectPending && SoundWire.quitAudioThread);
		}
	}

	@Test
	public void smallBufferOrModeOneTakesNativePath() throws Exception
	{
		// The 4000-byte buffer is below the smallest allowed size, so connecting raises it to
		// 7032, which the toast shows as 7k.
		settings("do_buffersize", "4000");
		SoundWire wire = launch();
		try(DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			// The timeout makes receive fail within five seconds instead of blocking the test
			// forever.
			silent.setSoTimeout(5000);
			connect(wire, "localhost:" + silent.getLocalPort());
			assertTrue(ShadowToast.getTextOfLatestToast().endsWith("increased to 7k"));
			run(200);
			DatagramPacket greeting = new DatagramPacket(new byte[512], 512);
			silent.receive(greeting);
			assertTrue(new String(greeting.getData(), 0, greeting.getLength()).contains("buffer=7032"));
			// No Java AudioTrack is created for the small buffer.
			assertNull(wire.audioTrack);
			Start.quit(wire);
			// With mode 1, even the large buffer takes the native path.
			settings("do_nativeaudio", "1", "do_buffersize", "131072");
			wire.connectButton.performClick();
			run(200);
			assertTrue(SoundWire.nativeAudioActive);
			assertNull(wire.audioTrack);
		}
	}
}
