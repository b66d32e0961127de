/*
 * Drives the main screen through the host in Start. Some tests write preferences before launch to
 * choose between a first and a later start. Each test then launches the activity with reset static
 * state and acts on views, menu items, keys or dialogs. It advances the main looper with real time
 * through run or runUntil before checking the result. For the menu checks, a loopback UDP socket
 * that never answers keeps a connect pending. tearDown stops any session after every test, so the
 * next launch begins idle.
 */
package com.draravio.SoundWire;

import static com.draravio.SoundWire.Start.connect;
import static com.draravio.SoundWire.Start.launch;
import static com.draravio.SoundWire.Start.run;
import static com.draravio.SoundWire.Start.runUntil;
import static com.draravio.SoundWire.Start.settings;
import static com.draravio.SoundWire.Start.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.PopupWindow;

import com.draravio.SoundWireFree.R;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	/**
	 * Runs after every test, so that a session or the service's worker thread cannot reach into
	 * the next test through the static fields they share.
	 */
	@After
	public void tearDown() throws Exception
	{
		Start.stop();
	}

	@Test
	public void firstStartShowsVersionDefaultsAutoLocateAndBindsService() throws Exception
	{
		// No preferences are written first, so this launch is a first start.
		SoundWire wire = launch();
		// The title first carries a version suffix, and three seconds later it is plain, as the
		// last assertion checks.
		assertEquals("SoundWire Free by Draravio v2.0", wire.getSupportActionBar().getTitle());
		assertEquals(wire.autoLocateText, wire.serverEdit.getText().toString());
		// The auto-locate text is shown in grey, so it reads as a hint rather than a typed server.
		assertEquals(wire.getResources().getColor(R.color.grey), wire.serverEdit.getCurrentTextColor());
		// The first start stores a value for every listed key, so contains holds even though the
		// test wrote none of them.
		for(String key : new String[] {"do_name", "do_buffersize", "do_buffersize_ms", "do_latencysteer", "do_compression", "do_bitrate",
				"do_server", "do_server1", "do_server2", "do_server3", "do_connectonstart", "do_autoreconnect", "do_autoreconnectsettingschange",
				"do_serverfulltext", "do_disablesounds", "do_nativeaudio", "do_wakelock", "do_sdwakelock", "do_promode", "do_port"})
			assertTrue(key, wire.sharedPreferences.contains(key));
		// Tapping connect with the auto-locate text disables the button at once and raises no
		// toast.
		wire.connectButton.performClick();
		assertFalse(wire.connectButton.isEnabled());
		assertNull(ShadowToast.getTextOfLatestToast());
		run(3000);
		assertEquals("SoundWire Free by Draravio", wire.getSupportActionBar().getTitle());
	}

	@Test
	public void laterStartShowsLastServerOrAutoLocate() throws Exception
	{
		// A saved server and name make this a later start: the field shows the saved server, and
		// no tip popup appears within 3.5 seconds.
		settings("do_server", "myhost:1234", "do_name", "phone");
		SoundWire wire = launch();
		assertEquals("myhost:1234", wire.serverEdit.getText().toString());
		run(3500);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		// When the last connect was made by auto-locate, the field shows the auto-locate text
		// instead of the saved server.
		settings("do_lastconnectautolocate", true);
		wire = launch();
		assertEquals(wire.autoLocateText, wire.serverEdit.getText().toString());
	}

	@Test
	public void tipPopupShownAfterFirstStartAndClosed() throws Exception
	{
		launch();
		// The tip popup shows only after about three seconds of a first start, so the test waits
		// 3.5 seconds before looking for it.
		run(3500);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.close).performClick();
		assertFalse(popup.isShowing());
	}

	@Test
	public void serverFieldEditableOnTapAndTypedTextRestoredOnFocus() throws Exception
	{
		SoundWire wire = launch();
		// A free port keeps the long-press connect from reaching any server while the field is
		// checked.
		settings("do_port", Start.freePort());
		wire.serverEdit.setText("typed");
		wire.connectButton.performLongClick();
		assertEquals(wire.autoLocateText, wire.serverEdit.getText().toString());
		// The field is made non-focusable first, so the tap itself must restore focus. The text
		// typed before the long-press then comes back.
		wire.serverEdit.setFocusable(false);
		wire.serverEdit.performClick();
		assertTrue(wire.serverEdit.isFocusable() && wire.serverEdit.isFocused());
		assertEquals("typed", wire.serverEdit.getText().toString());
	}

	@Test
	public void serverHistoryKeepsFourNewestAndListButtonFillsAndClears() throws Exception
	{
		SoundWire wire = launch();
		// With no server history yet, the list button is disabled.
		assertFalse(wire.serverListButton.isEnabled());
		for(String server : new String[] {"localhost:1", "localhost:2", "localhost:3", "localhost:4", "localhost:2", "localhost:5"})
		{
			connect(wire, server);
			// Waiting until the connect button is enabled again keeps each attempt from
			// overlapping the next one.
			assertTrue(runUntil(5000, () -> wire.connectButton.isEnabled()));
		}
		// The newest server goes first, and a repeat moves to the front instead of being stored
		// twice. Trace: after 4 the history is 4,3,2,1. Then 2 gives 2,4,3,1. Then 5 gives
		// 5,2,4,3, and 1 falls off because only four are kept.
		String[] expected = {"localhost:5", "localhost:2", "localhost:4", "localhost:3"};
		String[] keys = {"do_server", "do_server1", "do_server2", "do_server3"};
		for(int i = 0; i < 4; ++i)
			assertEquals(expected[i], wire.sharedPreferences.getString(keys[i], ""));
		assertTrue(wire.serverListButton.isEnabled());
		wire.serverEdit.setText("localhost:4");
		wire.serverListButton.performClick();
		// Spinner positions run one ahead of the history. localhost:4, at index 2 in the history,
		// is therefore position 3, and position 2 is localhost:2.
		assertEquals(3, wire.serverSpinner.getSelectedItemPosition());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().isShowing());
		wire.serverSpinner.setSelection(2);
		run(100);
		assertEquals("localhost:2", wire.serverEdit.getText().toString());
		// A long-press empties every history key, disables the list button and shows the clear
		// warning.
		wire.serverListButton.performLongClick();
		assertEquals("", wire.sharedPreferences.getString("do_server", "x") + wire.sharedPreferences.getString("do_server3", ""));
		assertFalse(wire.serverListButton.isEnabled());
		assertEquals(toast(R.string.WARNING_SERVERLIST_CLEAR), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuFollowsStreamingAndOpensEqualiserSettingsAndExit() throws Exception
	{
		// Registering a resolver for the effects-panel intent makes the equaliser item visible;
		// equaliserHiddenWithoutEffectsPanel checks the opposite case.
		Intent panel = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "fx";
		info.activityInfo.name = "fx.Panel";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(panel, info);
		SoundWire wire = launch();
		Menu menu = shadowOf(wire).getOptionsMenu();
		// While idle, disconnect is disabled and its icon carries a colour filter. Both change
		// once a connect is pending.
		assertFalse(menu.findItem(R.id.menu_disconnect).isEnabled());
		assertNotNull(menu.findItem(R.id.menu_disconnect).getIcon().getColorFilter());
		assertTrue(menu.findItem(R.id.menu_eq).isVisible());
		// A server that never answers keeps the connect pending.
		try(DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			connect(wire, "localhost:" + silent.getLocalPort());
			run(200);
			menu = shadowOf(wire).getOptionsMenu();
			assertTrue(menu.findItem(R.id.menu_disconnect).isEnabled());
			assertNull(menu.findItem(R.id.menu_disconnect).getIcon().getColorFilter());
			// The session id is set by hand, so the started panel intent can be checked to carry
			// that same id.
			wire.audioSessionId = 7;
			shadowOf(wire).clickMenuItem(R.id.menu_eq);
			Intent started = shadowOf(wire).getNextStartedActivity();
			assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, started.getAction());
			assertEquals(wire.audioSessionId, started.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
			// Disconnect asks the audio thread to quit by setting the static quit flag.
			shadowOf(wire).clickMenuItem(R.id.menu_disconnect);
			assertTrue(SoundWire.quitAudioThread);
		}
		shadowOf(wire).clickMenuItem(R.id.menu_settings);
		assertEquals(PreferencesFromXml.class.getName(), shadowOf(wire).getNextStartedActivity().getComponent().getClassName());
		// Exit sets the static exit flag and finishes the activity.
		shadowOf(wire).clickMenuItem(R.id.menu_exit);
		assertTrue(SoundWire.exitApp && wire.isFinishing());
	}

	@Test
	public void equaliserHiddenWithoutEffectsPanel() throws Exception
	{
		SoundWire wire = launch();
		// No resolver for the effects-panel intent is registered here, so the equaliser item stays
		// hidden.
		assertFalse(shadowOf(wire).getOptionsMenu().findItem(R.id.menu_eq).isVisible());
	}

	@Test
	public void keysMoveToBackChangeVolumeAndOpenOverflow() throws Exception
	{
		SoundWire wire = launch();
		AudioManager audio = (AudioManager)wire.getSystemService(Context.AUDIO_SERVICE);
		// Volume starts at 5. Volume down makes it 4 and volume up brings it back to 5, so each
		// key changes it by one step.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		int volume = 5;
		wire.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		wire.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Back moves the task to the background instead of finishing the activity.
		wire.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(wire).isTaskMovedToBack());
		assertFalse(wire.isFinishing());
		// The menu key acts on release and opens the overflow popup once the looper has run.
		wire.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		run(100);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	/**
	 * Installs the package that the Yes button later starts and gives it and this app one shared
	 * signature. With that match, launch shows an alert dialog, which this method returns for the
	 * two tests below.
	 */
	private static AlertDialog fullVersionPrompt() throws Exception
	{
		Signature signature = new Signature("0123");
		PackageInfo full = new PackageInfo();
		full.packageName = "com.draravio.SoundWire";
		full.signatures = new Signature[] {signature};
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(full);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.draravio.SoundWireFree").signatures = new Signature[] {signature};
		launch();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void fullVersionYesOpensItAndClosesThisOne() throws Exception
	{
		AlertDialog prompt = fullVersionPrompt();
		assertTrue(prompt.isShowing());
		// Yes starts that package's activity and then exits this app.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run(100);
		SoundWire wire = Start.controller.get();
		assertEquals(new ComponentName("com.draravio.SoundWire", "com.draravio.SoundWire.SoundWire"), shadowOf(wire).getNextStartedActivity().getComponent());
		assertTrue(SoundWire.exitApp && wire.isFinishing());
	}

	@Test
	public void fullVersionNoStays() throws Exception
	{
		AlertDialog prompt = fullVersionPrompt();
		// No closes the prompt, leaves the exit flag unset and keeps the activity running.
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		run(100);
		assertFalse(prompt.isShowing());
		assertFalse(SoundWire.exitApp || Start.controller.get().isFinishing());
	}
}
