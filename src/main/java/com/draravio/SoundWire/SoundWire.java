/*
 * Runs the main screen of a network audio client. It reads its settings from shared preferences,
 * prepares either a Java AudioTrack or the native output path, starts a background service, and
 * hands off to connectLoop, which calls the native enet_client and then cleans up. Static flags,
 * chiefly quitAudioThread, nativeAudioActive and reconnectPending, are shared by the UI handlers,
 * the preference listener and the streaming thread, which runs connectLoop. The required order is
 * startConnect first (track, buffer size and start position), then connectLoop, which uses those
 * values and schedules either a reconnect or a UI reset through runnables posted on connectButton.
 * Every error and warning code passes through showError, which shows it at once or keeps it until
 * onResume.
 */
package com.draravio.SoundWire;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Visualizer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.draravio.SoundWireFree.R;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Also acts as the preference listener and the server spinner's item listener, so the settings
 * screen and the history spinner both report back to this activity.
 */
public class SoundWire extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, AdapterView.OnItemSelectedListener {
  static boolean proMode = false;	// Always false in free version of SoundWire
  /**
   * True only when the OpenSL ES build of the native library loaded; after the fallback load it
   * stays false, and startConnect then never chooses native audio.
   */
  static boolean nativeLoaded = false;
  /**
   * Set in onCreate when some activity handles the effect control panel intent; it gates the
   * equalizer menu item and every open or close effect session broadcast.
   */
  static boolean effectsPanelAvailable = false;
  /**
   * Read from FEATURE_AUDIO_LOW_LATENCY, and only when the native library loaded; together with
   * optimalFrames it picks the native start position in startConnect.
   */
  static boolean lowLatencyPath = false;
  /**
   * Device frames per buffer, or 0 when unknown; when above 1 on the low-latency path,
   * startConnect passes its negative as playbackHeadPosition, for example -192 for 192 frames.
   */
  static int optimalFrames = 0;
  private static int optimalSampleRate = 0;
  /**
   * Validated to 0..2 from do_nativeaudio: 1 always uses native audio, 2 uses it only when the
   * buffer size is below 34398 bytes, and 0 never uses it.
   */
  static int nativeAudioMode = 0;
  static boolean nativeAudioActive = false;
  /**
   * Compared in startConnect so the buffer size is reloaded from preferences only when the output
   * path changes between connections.
   */
  static boolean previousNativeAudio = false; // Native audio state of the previous connection
  /**
   * An error raised while the activity is paused, shown by onResume; onPause clears it, so a
   * message that is never shown before the next pause is dropped.
   */
  private static int pendingErrorCode = 0;
  static boolean vuDataEnabled = false;
  /**
   * Incremented before each VU broadcast, so the first packet carries sequence 1.
   */
  private static int vuSequence = 0;

  static {
    // Tries the OpenSL ES library first on API 9 and up; if that fails, the NoSLES library must
    // load, or the UnsatisfiedLinkError is rethrown and the class fails to initialise.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      try {
        System.loadLibrary("SoundWireNative");
        nativeLoaded = true;
      }
      catch (UnsatisfiedLinkError e) {
        Log.v("SoundWire", "Could not load library SoundWireNative, trying SoundWireNativeNoSLES");
      }
    }
    if (!nativeLoaded) {
      try {
        System.loadLibrary("SoundWireNativeNoSLES");
      }
      catch (UnsatisfiedLinkError e) {
        Log.e("SoundWire", "System.loadLibrary returned unsatisfied link: " + e.toString());
        throw e;
      }
    }
  }

  /**
   * Set by setConnectButtonImage(1) and cleared at the end of connectLoop, so it records whether
   * the last attempt reached the connected state; the reconnect limit depends on it.
   */
  private static boolean wasConnected = false;

  /**
   * Counts consecutive reconnects after successful connections; connectLoop resets it whenever it
   * does not schedule a reconnect.
   */
  private static int retryCount = 0;

  static boolean serviceStarted = false;

  static private boolean signatureChecked = false;
  /**
   * quitAudioThread true means no stream should run: startConnect raises it on entry and lowers it
   * only after audio setup and service start succeed, while the menu, onDestroy and settings
   * changes raise it to stop a stream. exitApp makes onDestroy end the process.
   */
  static boolean quitAudioThread = true, exitApp = false;
  // Placeholder value
  private static final byte[] scrambledBytes = new byte[] {0, 0, 0, 0, 0, 0, 0, 0,
                                  0, 0, 0, 0, 0, 0, 0, 0,
                                  0, 0, 0, 0};

  private static boolean initFlag = true;

  /**
   * Parses do_buffersize (bytes, default 131072) without a guard, so a non-numeric stored value
   * throws here, unlike the guarded parse in onSharedPreferenceChanged.
   */
  private static int parseBufferSize(SharedPreferences sharedPreferences) { return Integer.parseInt(sharedPreferences.getString("do_buffersize", "131072")); }


  /**
   * connectLoop treats this call's return as the end of a session and its value as an error code
   * known to errorMessage, where 0 is success; noCompressBitRate receives 0 when compression is
   * off, otherwise bitRate.
   */
  native int enet_client(AudioTrack audioTrack, int bufferSize, int playbackRate, final String name, final String server, int port, final boolean reliable, int latSteer, int noCompressBitRate);
  native void enet_client_mute(boolean mute);

  /**
   * Stream buffer in bytes, taken from do_buffersize; startConnect may raise it to the device
   * minimum for the current connection.
   */
  int bufferSize = 0;
  /**
   * do_buffersize_ms converted to bytes at 176.4 bytes per ms and rounded to a multiple of 8; the
   * default of 743 ms becomes 131064.
   */
  private int msBufferSize = 0;
  int latencySteer = 1;
  boolean compressionEnabled = false;
  /**
   * Compression setting passed to the native client only while compressionEnabled is true; a
   * change to 5 triggers the voice quality warning.
   */
  private int bitRate = 2;
  private boolean fullTextServer = false;
  private boolean reliableMode = true;
  private boolean connectOnStart = false;
  private boolean autoReconnect = false;
  /**
   * When true, settings that affect the stream restart it automatically; when false, the user is
   * only told to reconnect.
   */
  private boolean autoReconnectOnSettings = true;
  private boolean soundsDisabled = false;
  /**
   * Both flags are copied when connectLoop starts; sdWakeLockEnabled only matters when
   * wakeLockEnabled is true, and it then replaces the partial wake lock with the screen-dim one.
   */
  private boolean wakeLockEnabled = true, sdWakeLockEnabled = false;
  private int port = 0;
  private AudioManager audioManager = null;
  AudioTrack audioTrack = null;
  private MediaPlayer mediaPlayer = null;
  private TelephonyManager telephonyManager = null;
  private CallStateListener callStateListener = null;
  /**
   * Start position handed to enet_client: a negative frame count on the native path, or, on the
   * AudioTrack path, the track's head plus the silent frames written to prime it.
   */
  int playbackHeadPosition = 0;
  /**
   * audioSessionId is the effect session in use, 0 when none; visualizerId is the probe id
   * recorded by determineAudioSessionId mode 0 and used as the base for mode 1.
   */
  int audioSessionId = 0, visualizerId = 0;
  /**
   * True means an open effect session broadcast is still owed: setConnectButtonImage(1) sends it
   * and clears the flag, and connectLoop sends the matching close only once the flag is false.
   */
  boolean audioSessionOpened = false;
  /**
   * startConnect refuses to connect while this is false and shows error 5, the service-not-bound
   * message.
   */
  boolean connectAllowed = false;

  PowerManager powerManager = null;
  PowerManager.WakeLock wakeLock = null, sdWakeLock = null;
  WifiManager wifiManager = null;
  WifiManager.WifiLock wifiLock = null;


  /**
   * Resolved by reflection so older platforms without WIFI_MODE_FULL_HIGH_PERF fall back to
   * WIFI_MODE_FULL.
   */
  public static int wifiLockMode;
  public static int channelOutStereo;
  static {
    try {
      // Reading a public static field with getInt(null) needs no instance; any lookup failure
      // takes the fallback.
      Field field = WifiManager.class.getField("WIFI_MODE_FULL_HIGH_PERF");
      wifiLockMode = field.getInt(null);
    }
    catch (Exception e) {
      wifiLockMode = WifiManager.WIFI_MODE_FULL;
    }

    // Fall back to the older constant name if the newer one is missing
    try {
      // The channel mask is needed for every AudioTrack here; if neither constant exists, class
      // initialisation fails with IllegalStateException.
      Field field = AudioFormat.class.getField("CHANNEL_OUT_STEREO");
      channelOutStereo = field.getInt(null);
    }
    catch (Exception ex) {
      try {
        Field field = AudioFormat.class.getField("CHANNEL_CONFIGURATION_STEREO");
        channelOutStereo = field.getInt(null);
      }
      catch (Exception e) {
        throw new IllegalStateException("Field CHANNEL_OUT_STEREO or equivalent not found");
      }
    }
  }


  /**
   * Reads the Visualizer's private mId by reflection; it returns 0 when the field cannot be found,
   * while an IllegalAccessException on reading is passed to the caller.
   */
  private static int getVisualizerSessionId(Visualizer v) throws IllegalAccessException {
    Field field;
    try {
      field = Visualizer.class.getDeclaredField("mId");
      field.setAccessible(true);
    }
    catch (Exception ex) {
      return 0;
    }
    return (Integer)field.get(v);
  }


  /**
   * Picks one of three messages; on the low-latency path with a known rate, the rate is shown in
   * kHz, for example 48000 gives 48.0.
   */
  static void showNativeAudioToast(Context context) {
    if (lowLatencyPath) {
      if (optimalSampleRate > 0)
        Toast.makeText(context, String.format(context.getResources().getString(R.string.msg_nativeaudio_ll), optimalSampleRate / 1000.0), Toast.LENGTH_LONG).show();
      else
        Toast.makeText(context, context.getResources().getString(R.string.msg_nativeaudio_part_ll), Toast.LENGTH_LONG).show();
    }
    else
      Toast.makeText(context, context.getResources().getString(R.string.msg_nativeaudio_no_ll), Toast.LENGTH_LONG).show();
  }


  static void showPopup(SoundWire wire, Activity activity, Point point) {
    // 200 dp converted to pixels, for example density 2.0 gives 400.
    int width = Math.round(activity.getResources().getDisplayMetrics().density * 200.0f);
    LinearLayout layout = (LinearLayout) activity.findViewById(R.id.popup);
    View view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_layout, layout);
    PopupWindow popup = new PopupWindow(activity);
    popup.setContentView(view);
    popup.setWidth(width);
    popup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
    // The popup takes focus only on devices without a touchscreen, so a keypad or remote can reach
    // the Close button.
    popup.setFocusable(!wire.hasTouchscreen());
    // Uses an empty BitmapDrawable as the popup's background.
    popup.setBackgroundDrawable(new BitmapDrawable());
    popup.showAtLocation(view, Gravity.NO_GRAVITY, point.x, point.y);
    ((Button) view.findViewById(R.id.close)).setOnClickListener(new DismissPopupListener(wire, popup));
  }


  static void addToServerList(SoundWire wire, String server) {
    wire.updateServerList(server);
  }


  /**
   * Prepares and starts one connection; any failure shows an error, restores the UI and returns
   * with quitAudioThread still true, so no stream starts.
   */
  static void startConnect(SoundWire wire, boolean useAutoLocate) {
    // Raised first so that any stream still running is asked to stop before the new setup.
    quitAudioThread = true;
    try {
      ((InputMethodManager) wire.getSystemService(Context.INPUT_METHOD_SERVICE))
          .hideSoftInputFromWindow(wire.serverEdit.getWindowToken(), 0);
    } catch (Exception e) { }
    // Connecting requires connectAllowed; error 5 explains why, and the UI is re-enabled.
    if (!wire.connectAllowed) {
      wire.showError(5);
      wire.resetConnectUi();
    } else {
      PackageManager packageManager = wire.getPackageManager();
      Intent intent = new Intent();
      intent.setClassName("com.draravio.musicvu", "com.draravio.musicvu.MusicVU");
      // VU broadcasts are enabled only when an activity with the class name in this intent is
      // installed; the result is read again on each connect.
      vuDataEnabled = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
      // Wi-Fi checks are skipped on television devices
      boolean isTelevision = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2
          && ((UiModeManager) wire.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
      // The Wi-Fi checks only warn and never stop the connect: 51 when Wi-Fi is off, 50 when the
      // signal falls in the lower three of five levels (0 to 2).
      if (!isTelevision) {
        WifiManager wifi = (WifiManager) wire.getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
          if (!wifi.isWifiEnabled()) {
            wire.showError(51);
          } else {
            WifiInfo connectionInfo = wifi.getConnectionInfo();
            if (connectionInfo != null && WifiManager.calculateSignalLevel(connectionInfo.getRssi(), 5) <= 2)
              wire.showError(50);
          }
        }
      }
      // Typed text other than the auto-locate label is moved to the top of the server history; an
      // empty field or an auto-locate request shows the grey label instead.
      if (!useAutoLocate && wire.serverEdit.getText().toString().trim().length() != 0) {
        if (!wire.serverEdit.getText().toString().equals(wire.autoLocateText))
          wire.updateServerList(wire.serverEdit.getText().toString().trim());
      } else
        wire.setAutoLocateText();
      wire.nameView.requestFocus();
      // For example, mode 2 with a 16384-byte buffer selects native audio, while the default
      // 131072 does not, because it is not below 34398.
      nativeAudioActive = false;
      if (nativeLoaded) {
        nativeAudioActive = nativeAudioMode == 1;
        if (nativeAudioMode == 2 && parseBufferSize(wire.sharedPreferences) < 34398.0)
          nativeAudioActive = true;
      }
      // Reloading from preferences also drops any earlier raise to the device minimum, so each
      // path starts from the stored size.
      if (nativeAudioActive != previousNativeAudio)
        wire.updateBufferSize(wire.sharedPreferences);
      previousNativeAudio = nativeAudioActive;
      try {
        System.gc();
        wire.latencySteer = 1;
        int minBufferSize;
        // 7032 bytes is the fixed floor on the native path; otherwise the platform reports the
        // minimum for 44.1 kHz 16-bit stereo.
        if (nativeAudioActive)
          minBufferSize = 7032;
        else
          minBufferSize = AudioTrack.getMinBufferSize(44100, channelOutStereo, AudioFormat.ENCODING_PCM_16BIT);
        if (wire.bufferSize < minBufferSize) {
          // Sizes are rounded to the nearest KiB for display: a request of 4000 bytes shows as 4k
          // and a minimum of 7032 shows as 7k.
          Toast.makeText(wire, "Requested buffer " + (wire.bufferSize + 512) / 1024
              + "k not allowed by Android device, increased to " + (minBufferSize + 512) / 1024 + "k", Toast.LENGTH_LONG).show();
          wire.bufferSize = minBufferSize;
        }
        wire.audioSessionId = 0;
        wire.visualizerId = 0;
        wire.audioSessionOpened = false;
        // The native path creates no AudioTrack; the start position is -optimalFrames on the
        // low-latency path (for example -192), otherwise -1.
        if (nativeAudioActive) {
          if (lowLatencyPath && optimalFrames > 1)
            wire.playbackHeadPosition = -optimalFrames;
          else
            wire.playbackHeadPosition = -1;
        } else {
          // Both branches build the same track; on API 9 and up the session id is also kept, and
          // audioSessionOpened copies effectsPanelAvailable so the effect session opens only after
          // connecting.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            wire.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, channelOutStereo, AudioFormat.ENCODING_PCM_16BIT, wire.bufferSize, AudioTrack.MODE_STREAM);
            wire.audioSessionId = wire.audioTrack.getAudioSessionId();
            wire.audioSessionOpened = effectsPanelAvailable;
          } else {
            wire.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, channelOutStereo, AudioFormat.ENCODING_PCM_16BIT, wire.bufferSize, AudioTrack.MODE_STREAM);
          }
          Log.d("SoundWire", "Initialized AudioTrack with buffer size " + wire.bufferSize);
          wire.audioTrack.play();
          wire.playbackHeadPosition = wire.audioTrack.getPlaybackHeadPosition();
          // Prime the track with silence, rounded to whole 4-byte frames
          int primeSize = wire.bufferSize / 2 + 512;
          primeSize = (wire.bufferSize > 200000 ? primeSize + wire.bufferSize / 8 : primeSize) / 4 * 4;
          byte[] silence = new byte[primeSize];
          wire.audioTrack.write(silence, 0, primeSize);
          // Each 16-bit stereo frame is 4 bytes, so the start position moves past the silence just
          // written.
          wire.playbackHeadPosition += primeSize / 4;
        }
      } catch (Exception e) {
        // Error 3 covers any failure to create, start or prime the track; the track is released so
        // no half-built track is left behind.
        wire.showError(3);
        if (wire.audioTrack != null)
          wire.audioTrack.release();
        wire.audioTrack = null;
        wire.resetConnectUi();
        return;
      }
      // Lowered only after audio setup succeeds, so the service's stream may run; on a failed
      // service start it goes back up and error 6 is shown.
      quitAudioThread = false;
      serviceStarted = false;
      try {
        wire.startService(new Intent(wire, SoundWireService.class));
      } catch (Exception e) {
        quitAudioThread = true;
        wire.showError(6);
        wire.resetConnectUi();
        return;
      }
      // The connect button stays disabled while streaming, and onPrepareOptionsMenu and
      // onSharedPreferenceChanged read that as the streaming state; PendingStartRunnable runs 3
      // seconds later.
      wire.connectButton.postDelayed(new PendingStartRunnable(wire), 3000);
      wire.connectButton.setPressed(false);
      wire.connectButton.setEnabled(false);
      wire.supportInvalidateOptionsMenu();
    }
  }


  /**
   * Makes onDestroy end the process with System.exit.
   */
  static void setExitApp() {
    exitApp = true;
  }

  /**
   * Only raises the shared flag; any running stream is stopped by code that reads it.
   */
  static void requestQuitAudioThread() {
    quitAudioThread = true;
  }

  static void clearReconnectPending(SoundWire wire) {
    wire.reconnectPending = false;
  }

  static void clearCompression(SoundWire wire) {
    wire.compressionEnabled = false;
  }


  /**
   * Text colour saved before the grey auto-locate label is shown; showServerText restores it.
   */
  private int savedTextColor;

  /**
   * Set when the displayed name is first written to preferences because none was stored.
   */
  boolean nameSaved = false;


  int enetResult = 0;
  private boolean resumed = true;	// TRUE only when activity is actually active (not just if app is in memory)
  private Menu optionsMenu = null;
  /**
   * Set when a settings change needs a restart; connectLoop then reconnects even with
   * auto-reconnect off.
   */
  boolean reconnectPending = false;

  SharedPreferences sharedPreferences = null;

  private Toast toast = null;	// Created only once
  ImageButton connectButton = null;
  EditText serverEdit = null;
  ImageButton serverListButton = null;
  Spinner serverSpinner = null;
  TextView nameView = null, bufPosView = null;

  /**
   * Loaded from resources in onCreate; the server field holding exactly this text means
   * auto-locate.
   */
  String autoLocateText = "";
  /**
   * The user's server text hidden behind the auto-locate label, or an empty string when there is
   * none.
   */
  private String savedServerText = "";

  /**
   * True from setConnectButtonImage(1) until a disconnect; connectLoop plays the disconnect sound
   * only while it is true.
   */
  private static boolean connectedState = false;

  /**
   * Each listener is built with this activity during construction; onCreate attaches it to its
   * view.
   */
  View.OnClickListener connectClick = new StartStopClickListener(this);

  View.OnLongClickListener connectLongClick = new LongClickStartListener(this);

  View.OnClickListener serverClick = new FocusEditTextListener(this);

  View.OnKeyListener serverKey = new KeyEnterListener(this);

  View.OnFocusChangeListener serverFocus = new FocusChangeListener(this);

  View.OnClickListener serverListClick = new SearchSelectListener(this);

  View.OnLongClickListener serverListLongClick = new LongClickClearListener(this);

  /**
   * Passed to bindService in onCreate and unbindService in onDestroy, so one instance serves both
   * calls.
   */
  private ServiceConnection serviceConnection = new ServiceConnectionImpl(this);


  /**
   * If the field already shows the label, the saved text becomes empty, so calling this twice does
   * not store the label as server text; for example "hostA" is kept and the field turns grey.
   */
  final void setAutoLocateText() {
    savedServerText = serverEdit.getText().toString().trim();
    if (savedServerText.equals(autoLocateText))
      savedServerText = "";
    serverEdit.setText(autoLocateText);
    savedTextColor = serverEdit.getCurrentTextColor();
    serverEdit.setTextColor(getResources().getColor(R.color.grey));
  }
  /**
   * Acts only while the label is shown: it puts back the hidden text with the cursor at the end
   * and the saved colour.
   */
  final void showServerText() {
    if (serverEdit.getText().toString().equals(autoLocateText)) {
      serverEdit.setText(savedServerText);
      serverEdit.setSelection(serverEdit.getText().length());
      serverEdit.setTextColor(savedTextColor);
    }
  }


  /**
   * Creates a throwaway Visualizer on session Integer.MAX_VALUE, reads the id the platform gave
   * it, and releases it at once; determineAudioSessionId compares the ids from two such probes.
   */
  private static int queryNativeSessionId() throws IllegalAccessException {
    Visualizer visualizer = new Visualizer(Integer.MAX_VALUE);
    int id = getVisualizerSessionId(visualizer);
    visualizer.release();
    return id;
  }


  /**
   * Builds the spinner list as a blank first entry followed by up to four stored servers, newest
   * first, and saves a new server at the front; committing these keys calls
   * onSharedPreferenceChanged again, whose server branches act only when the key is null.
   */
  private void updateServerList(String server) {
    ArrayList<String> serverArray = new ArrayList<String>();
    serverArray.add("");
    serverArray.add(sharedPreferences.getString("do_server", ""));
    serverArray.add(sharedPreferences.getString("do_server1", ""));
    serverArray.add(sharedPreferences.getString("do_server2", ""));
    serverArray.add(sharedPreferences.getString("do_server3", ""));
    // Removing from index 4 down to 1 keeps the indices not yet visited unchanged; the blank entry
    // at 0 is always kept.
    for (int i = 4; i > 0; i--) {
      if (serverArray.get(i).equals(""))
        serverArray.remove(i);
    }
    // For example, stored [A, B, "", ""] gives ["", A, B]; adding B removes it and puts it at the
    // front, giving ["", B, A], saved as do_server=B, do_server1=A and the rest empty.
    if (server.length() != 0) {
      serverArray.remove(server);
      serverArray.add(1, server);
      try {
        // A sixth entry (blank plus five servers) is dropped; a shorter list makes remove throw,
        // which is ignored.
        serverArray.remove(5);
      }
      catch (Exception e) { }
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (1 < serverArray.size())
        editor.putString("do_server", serverArray.get(1));
      else
        editor.putString("do_server", "");
      for (int i = 2; i < 5; ++i) {
        if (i < serverArray.size())
          editor.putString("do_server" + (i - 1), serverArray.get(i));
        else
          editor.putString("do_server" + (i - 1), "");
      }
      editor.commit();
    }
    ArrayAdapter<String> spinnerArrayAdapter = new DropDownAdapter(this, this, serverArray);
    // Specify the layout to use when the list of choices appears
    spinnerArrayAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
    serverSpinner.setAdapter(spinnerArrayAdapter);
    // The history button is enabled only when at least one real server exists beyond the blank
    // entry.
    serverListButton.setEnabled(serverArray.size() > 1);
  }


  /**
   * Used to make the popup focusable and to keep the name field out of focus on devices without a
   * touchscreen.
   */
  final boolean hasTouchscreen() {
    // Devices before API 14 are assumed to have a touchscreen
    return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) || (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)));
  }


  /**
   * Gets a textual description of audio/network error result codes
   *
   * @param code the error code
   * @return a string describing the error
   */
  private String errorMessage(int code) {
    // Code 3 uses the ERR_AUDIO_INITb text when the native library is loaded but the Java track
    // path was used; an unknown code gets a generic label plus the number, for example 99.
    switch (code) {
      case ENET_ERR_NONE:
        return "No error (success)";
      case 1:
        return getResources().getString(R.string.ERR_ILLEGAL_PARM);
      case 2:
        return getResources().getString(R.string.ERR_UNKNOWN_METHOD);
      case 3:
        return (nativeLoaded && !nativeAudioActive) ? getResources().getString(R.string.ERR_AUDIO_INITb) :
                getResources().getString(R.string.ERR_AUDIO_INIT);
      case 4:
        return getResources().getString(R.string.ERR_OUT_OF_MEMORY);
      case 5:
        return getResources().getString(R.string.ERR_SERVICE_NOT_BOUND);
      case 6:
        return getResources().getString(R.string.ERR_SERVICE_START);
      case 9: // ENET_ERR_EMPTY_ADDRESS
        return getResources().getString(R.string.ERR_EMPTY_ADDRESS);
      case 10:
        return getResources().getString(R.string.ERR_ENET_INIT);
      case 11:
        return getResources().getString(R.string.ERR_ENET_SERVER_LOOKUP);
      case 12:
        return getResources().getString(R.string.ERR_ENET_HOST_CREATE);
      case 13:
        return getResources().getString(R.string.ERR_ENET_HOST_CONNECT);
      case 14:
        return getResources().getString(R.string.ERR_ENET_SERVICE);
      case ENET_ERR_CONNECT:
        return getResources().getString(R.string.ERR_ENET_CONNECT);
      case 16:
        return getResources().getString(R.string.ERR_ENET_SERVER_BUSY);
      case 20:
        return getResources().getString(R.string.ERR_MULTI_INIT);
      case ENET_ERR_MULTI_FAIL:
        return getResources().getString(R.string.ERR_MULTI_FAIL);
      case 24:
        return getResources().getString(R.string.ERR_DEC_CREATE_FAIL);
      case 25:
        return getResources().getString(R.string.ERR_NATIVE_AUDIO);
      case 30:	// Trial version code
        return getResources().getString(R.string.ERR_TRIAL_TIMEOUT);
      case 31:
        return getResources().getString(R.string.ERR_APP_UNLICENSED);
      case 50: // From here errors are non-fatal "warnings"
        return getResources().getString(R.string.WARNING_WIFI_SIGNAL);
      case 51:
        return getResources().getString(R.string.WARNING_WIFI_DISABLE);
      case 52:
        return getResources().getString(R.string.WARNING_SERVERLIST_CLEAR);
      default:
        return getResources().getString(R.string.unknown_error_code) + " " + code;
    }
  }


  private void updateBufferSize(SharedPreferences sharedPreferences) {
    // Unguarded parse; startConnect and the pro-mode branch call it after the buffer setting has
    // been loaded once.
    bufferSize = parseBufferSize(sharedPreferences);
  }


  /** Show a toast or dialog to indicate an error
   * @param code error code to display (0 = no error, 30/31 = dialog, 50+ = warnings/informative messages)
   */
  final void showError(int code) {
    // Code 0 does nothing; 30 and 31 show a dialog even while paused; every other code uses the
    // single shared toast while resumed and is otherwise kept for onResume.
    if (code != 0) {
      if (code != 30 && code != 31) {
        if (resumed) {
          // Only the Wi-Fi-disabled warning (51) uses the short duration.
          int duration = code == 51 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
          toast.setText(errorMessage(code));
          toast.setDuration(duration);
          toast.show();
        } else if (pendingErrorCode == 0 || pendingErrorCode >= 50 && code < 50) {
          // Remember the error for display on resume, errors take precedence over warnings
          pendingErrorCode = code;
        }
      } else {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.notice));
        alertDialog.setMessage(errorMessage(code));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new NeutralDialogListener(this));
        alertDialog.show();
        // Code 30 also posts TrialTimeoutRunnable 200 ms after the dialog appears.
        if (code == 30)
          connectButton.postDelayed(new TrialTimeoutRunnable(this), 200);
      }
    }
  }


  /**
   * Posts an ongoing notification with id 1, so each call replaces the previous one; the icon and
   * title show whether the stream is connected, and exceptions while building or posting are
   * ignored.
   */
  public final void showNotification(boolean connected) {
    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManager != null) {
      Intent intent = new Intent(getApplicationContext(), SoundWire.class);
      // FLAG_UPDATE_CURRENT reuses the existing pending intent, so tapping the notification
      // returns to this activity.
      PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      try {
        if (pendingIntent != null) {
          notificationManager.notify(1, new NotificationCompat.Builder(this).setContentIntent(pendingIntent)
              .setSmallIcon(connected ? R.drawable.icon_status_conn : R.drawable.icon_status)
              .setTicker(getText(R.string.notification_ticker_text))
              .setWhen(System.currentTimeMillis()).setOngoing(true)
              .setContentTitle(getText(R.string.notification_title) + (connected ? " connected" : ""))
              .setContentText(getText(R.string.notification_message)).build());
        }
      } catch (Exception e) { }
    }
  }


  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // Order matters here: the views must be found before the initial preference load, which writes
    // to them, and the listener is registered only after that load, so defaults committed during
    // it do not cause callbacks.
    super.onCreate(savedInstanceState);

    setContentView(R.layout.main);

    ActionBar ab = getSupportActionBar();
    if (ab != null)
      ab.setTitle(getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.by_georgielabs) + " v" + getAppVersion());

    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

    // The low-latency feature is only checked when the OpenSL ES library is loaded; otherwise
    // lowLatencyPath stays false.
    if (SoundWire.nativeLoaded) {
      lowLatencyPath = getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
      Log.d("SoundWire", "Has low-latency audio path: " + lowLatencyPath);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      try {
        // A missing property makes parseInt throw, and both values fall back to 0.
        optimalFrames = Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
        optimalSampleRate = Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
      } catch (Exception e) {
        optimalFrames = 0;
        optimalSampleRate = 0;
      }
      Log.d("SoundWire", "Optimal native audio buffer size in frames is " + optimalFrames);
      Log.d("SoundWire", "Optimal native audio sample rate is " + optimalSampleRate);
    }

    // First we need to check availability of audio effects (equalizer) control
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && (getPackageManager().resolveActivity(new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL), 0) != null))
      effectsPanelAvailable = true;

    autoLocateText = getResources().getString(R.string.auto_locate);

    powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // Both wake locks are reference-counted, so each acquire in connectLoop needs exactly one
    // release from the runnables it posts.
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SoundWire");
    wakeLock.setReferenceCounted(true);
    sdWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SoundWire");
    sdWakeLock.setReferenceCounted(true);

    wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
    // Also reference-counted, and acquired only when wake locks are enabled.
    wifiLock = wifiManager.createWifiLock(wifiLockMode, "SoundWire");
    wifiLock.setReferenceCounted(true);

    // Created once with placeholder text; showError replaces the text and duration each time.
    toast = Toast.makeText(this, " ", Toast.LENGTH_LONG);

    connectButton = (ImageButton)findViewById(R.id.connect);
    serverEdit = (EditText)findViewById(R.id.server);
    serverListButton = (ImageButton)findViewById(R.id.serverList);
    serverSpinner = (Spinner)findViewById(R.id.serverListSpinner);
    nameView = (TextView)findViewById(R.id.name);
    bufPosView = (TextView)findViewById(R.id.bufpos);

    connectButton.setOnClickListener(connectClick);

    connectButton.setOnLongClickListener(connectLongClick);

    serverEdit.setOnFocusChangeListener(serverFocus);

    serverEdit.setOnClickListener(serverClick);

    serverEdit.setOnKeyListener(serverKey);

    serverListButton.setOnClickListener(serverListClick);

    serverListButton.setOnLongClickListener(serverListLongClick);

    serverSpinner.setOnItemSelectedListener(this);
    // End interaction listeners

    boolean hasTS = hasTouchscreen();

    Log.d("SoundWire", "Touchscreen is " + hasTS);
    // Without a touchscreen the name field cannot take focus.
    if (!hasTS)
      nameView.setFocusable(false);

    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

    // A null key loads every setting and writes any missing defaults.
    onSharedPreferenceChanged(sharedPreferences, null); // At application start

    sharedPreferences.registerOnSharedPreferenceChangeListener(this);

    // Checked once per process through a static flag; if this package has the same signature as
    // the package named in p2, a dialog offers to open that one.
    if (!signatureChecked) {
      signatureChecked = true;
      String p1 = getPackageName();
      String p2 = "com.draravio.SoundWire"; // The non-free version
      int result = getPackageManager().checkSignatures(p1, p2);
      if (result == PackageManager.SIGNATURE_MATCH) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.full_version_detected));
        alertDialog.setMessage(getResources().getString(R.string.this_is_the_free));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes_prompt), new LaunchMainClickListener(this));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no_prompt), new CancelDialogListener(this));
        alertDialog.show();
      }
    }

    callStateListener = new CallStateListener(this);
    // Listens for call state changes until onDestroy stops the listener.
    telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

    // BIND_AUTO_CREATE creates the service if it is not running, so the binding exists before any
    // connect.
    bindService(new Intent(this, SoundWireService.class), serviceConnection, Context.BIND_AUTO_CREATE);

    AdView adView = (AdView)this.findViewById(R.id.adView);
    adView.loadAd(new AdRequest());

    // TitleUpdater runs after 3 seconds; with connect-on-start enabled, a connect is attempted
    // after 1 second.
    connectButton.postDelayed(new TitleUpdater(this), 3000);

    if (connectOnStart) {
      connectButton.postDelayed(new ConnectOnStartRunnable(this), 1000);
    }
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu, menu);
    // Kept so the menu key and the overflow item can reach and refresh the menu.
    optionsMenu = menu;
    return true;
  }


  @Override
  public void onDestroy() {
    // The quit flag is raised before the service is unbound and stopped; the process ends only
    // when exit was requested.
    quitAudioThread = true;
    unbindService(serviceConnection);
    stopService(new Intent(this, SoundWireService.class));
    sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
    super.onDestroy();
    if (exitApp) {
      System.exit(0);
    }
  }


  @Override
  public void onItemSelected(AdapterView parent, View view, int pos, long id) {
    // The blank first entry is ignored, so choosing it leaves the field as it is; any other entry
    // is copied into the field with the cursor at the end.
    String server = (String)parent.getSelectedItem();
    if ((server != null) && (server.length() != 0)) {
      serverEdit.setEnabled(true);
      serverEdit.setFocusable(true);
      serverEdit.setFocusableInTouchMode(true);
      // If focus is not already on the edit field, put it there now
      if (!serverEdit.isFocused())
        serverEdit.requestFocus();
      serverEdit.setText(server);
      serverEdit.setSelection(server.length());
    }
  }


  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // Back moves the task to the background instead of finishing it, so the activity and any
        // stream stay alive.
        moveTaskToBack(true);
        return true;
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        // Volume keys always adjust the music stream, whether or not a stream is playing.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        return true;
      case KeyEvent.KEYCODE_VOLUME_UP:
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        return true;
      default:
        return false;
    }
  }


  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_MENU:
        // The hardware menu key opens the overflow menu.
        if (optionsMenu != null)
          optionsMenu.performIdentifierAction(R.id.menu_overflow, 0);
        break;
    }
    return super.onKeyUp(keyCode, event);
  }


  @Override
  public void onNothingSelected(AdapterView parent) {
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean retValue;
    Intent intent;

    switch (item.getItemId()) {
      // Only raises the quit flag; teardown happens in connectLoop after enet_client returns.
      case R.id.menu_disconnect:
        quitAudioThread = true;
        retValue = true;
        break;
      case R.id.menu_eq:
        if (effectsPanelAvailable) {
          intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
          // The session id is added only when known, so the panel opens on the current stream's
          // session if there is one.
          if (audioSessionId != 0)
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
          startActivityForResult(intent, 112);
        }
        retValue = true;
        break;
      case R.id.menu_settings:
        intent = new Intent();
        // Request code 113 is also used by finishActivity in the pro-mode branch to close this
        // screen.
        intent.setClassName("com.draravio.SoundWireFree", "com.draravio.SoundWire.PreferencesFromXml");	// Free version
        startActivityForResult(intent, 113);
        retValue = true;
        break;
      case R.id.menu_exit:
        // Sets exitApp before finishing, so onDestroy ends the process.
        exitApp = true;
        finish();
        retValue = true;
        break;
      case R.id.menu_overflow:
        if (optionsMenu != null)
          onPrepareOptionsMenu(optionsMenu);
        retValue = super.onOptionsItemSelected(item);
        break;
      default:
        retValue = super.onOptionsItemSelected(item);
        break;
    }
    return retValue;
  }


  @Override
  public void onPause() {
    super.onPause();

    // Releasing the media player stops a disconnect sound that is still playing.
    pendingErrorCode = 0;
    resumed = false;
    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }


  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    // Streaming is inferred from the disabled connect button, the state startConnect leaves it in.
    boolean streaming = !connectButton.isEnabled();

    MenuItem menuItem = menu.findItem(R.id.menu_disconnect);
    menuItem.setEnabled(streaming);	// Enable only when streaming is in progress
    Drawable drawable = getResources().getDrawable(R.drawable.stop);
    if (!streaming) {
      // Grey out the icon while disabled
      drawable.mutate().setColorFilter(0xff666666, PorterDuff.Mode.MULTIPLY);
    }
    menuItem.setIcon(drawable);

    // Hidden rather than disabled when no control panel exists.
    if (!effectsPanelAvailable)	// Hide if control panel not available
      menu.findItem(R.id.menu_eq).setVisible(false);

    return true;
  }


  @Override
  protected void onResume() {
    super.onResume();

    // The toast appears only now that resumed is true; pendingErrorCode is cleared on the next
    // pause.
    resumed = true;
    if (pendingErrorCode != 0)
      showError(pendingErrorCode);
  }


  // Keys written by other parts of the app, not handled here
  private static final String POSTPONE_TIMESTAMP = "drt";

  private static final String POSTPONE_DATETIME = "drt_ts";


  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // A null key reloads every setting; otherwise only the matching branch runs. unknownKey
    // becomes true in the first branch for any key other than do_name and each later matching
    // branch clears it, so it survives only for unhandled keys. Commits made here call this method
    // again for that key once the listener is registered.
    boolean willBeConnected = !connectButton.isEnabled(); // True while streaming (connect button disabled)
    boolean reconnect = false, unknownKey = false;
    SharedPreferences.Editor editor = sharedPreferences.edit();

    if ((key == null) || (key.compareTo("do_name") == 0)) {
      nameView.setText(this.sharedPreferences.getString("do_name", ""));
      // Stores the displayed name when no do_name is stored yet and marks it saved.
      if (!this.sharedPreferences.contains("do_name")) { // Only when default name is used
        editor.putString("do_name", nameView.getText().toString());
        editor.commit();
        nameSaved = true;
      }
    } else unknownKey = true;

    if ((key == null) || (key.compareTo("do_buffersize") == 0)) {    // In bytes
      try {
        // An invalid value is replaced with 131072 and read back; that commit triggers another
        // callback for the same key.
        bufferSize = Integer.parseInt(sharedPreferences.getString("do_buffersize", "131072"));
      } catch (Exception e) {
        Toast.makeText(this, "An invalid buffer size setting was encountered, reverting to default", Toast.LENGTH_LONG).show();
        editor.putString("do_buffersize", "131072");
        editor.commit();
        bufferSize = Integer.parseInt(sharedPreferences.getString("do_buffersize", "131072"));
      }
      // The same pattern recurs below: when the key is missing, the value in use is written back
      // so every setting exists in the file.
      if (!this.sharedPreferences.contains("do_buffersize")) {	// Only when default value is used
        editor.putString("do_buffersize", "" + bufferSize);
        editor.commit();
      }
      // Only a real change, not the startup load, can ask for a reconnect, and only while
      // streaming.
      if (key != null) {
        reconnect = willBeConnected;
      }
      unknownKey = false;
    }
    if ((key == null) || (key.compareTo("do_buffersize_ms") == 0)) {    // In milliseconds
      try {
        // Values above 8000 ms are clamped to 8000 and values of 0 or less fall back to 743; for
        // example, 8000 ms becomes 1411200 bytes.
        msBufferSize = Integer.parseInt(sharedPreferences.getString("do_buffersize_ms", "743"));
        if (msBufferSize > 8000) {
          Toast.makeText(this, "Audio buffer too large, using maximum size 8000 ms", Toast.LENGTH_LONG).show();
          editor.putString("do_buffersize_ms", "8000");
          editor.commit();
          msBufferSize = Integer.parseInt(sharedPreferences.getString("do_buffersize_ms", "743"));
        }
        if (msBufferSize <= 0)
          throw new NumberFormatException();
        msBufferSize = (int)Math.round(msBufferSize / 0.005668934240362812); // 176.4 bytes per ms at 44.1 kHz, 16-bit stereo
        msBufferSize = ((msBufferSize + 4) / 8) * 8;	// Round to nearest multiple of 8
      } catch (Exception e) {
        Toast.makeText(this, "An invalid audio buffer size setting was encountered, reverting to default 743 ms", Toast.LENGTH_LONG).show();
        editor.putString("do_buffersize_ms", "743");
        editor.commit();
        msBufferSize = Integer.parseInt(sharedPreferences.getString("do_buffersize_ms", "743"));
        msBufferSize = (int)Math.round(msBufferSize / 0.005668934240362812); // 176.4 bytes per ms at 44.1 kHz, 16-bit stereo
        msBufferSize = ((msBufferSize + 4) / 8) * 8;	// Round to nearest multiple of 8
      }
      if (!this.sharedPreferences.contains("do_buffersize_ms")) {
        // Converts back to milliseconds with rounding, so 131064 bytes is stored as 743.
        editor.putString("do_buffersize_ms", "" + (int)(msBufferSize * 0.005668934240362812 + 0.5)); // Back to ms, rounded for display
        editor.commit();
      }
      if (key != null) {
        reconnect = willBeConnected;
      }
      unknownKey = false;
    }

    // do_reliable is recognised here only so that it is not logged as unknown.
    if ((key == null) || (key.compareTo("do_reliable") == 0)) {
      unknownKey = false;
    }

    if ((key == null) || (key.compareTo("do_latencysteer") == 0)) {
      try {
        latencySteer = Integer.parseInt(sharedPreferences.getString("do_latencysteer", "1"));
      } catch (Exception e) {
        Toast.makeText(this, "An invalid latency steering setting was encountered, reverting to default", Toast.LENGTH_LONG).show();
        editor.putString("do_latencysteer", "1");
        editor.commit();
        latencySteer = Integer.parseInt(sharedPreferences.getString("do_latencysteer", "1"));
      }
      if (!this.sharedPreferences.contains("do_latencysteer")) {	// Only when default value is used
        editor.putString("do_latencysteer", "" + latencySteer);
        editor.commit();
      }
      if (key != null) {
        reconnect = willBeConnected;
      }
      unknownKey = false;
    }

    if ((key == null) || (key.compareTo("do_compression") == 0)) {
      compressionEnabled = sharedPreferences.getBoolean("do_compression", false);
      if (!sharedPreferences.contains("do_compression")) {
        editor.putBoolean("do_compression", compressionEnabled);
        editor.commit();
      }
      if (key != null) {
        reconnect = willBeConnected;
      }
      unknownKey = false;
    }

    if ((key == null) || (key.compareTo("do_bitrate") == 0)) {
      int oldBitRate = bitRate;
      try {
        bitRate = Integer.parseInt(sharedPreferences.getString("do_bitrate", "2"));
      } catch (Exception e) {
        Toast.makeText(this, "An invalid compression bit rate setting was encountered, reverting to default", Toast.LENGTH_LONG).show();
        editor.putString("do_bitrate", "2");
        editor.commit();
        bitRate = Integer.parseInt(sharedPreferences.getString("do_bitrate", "2"));
      }
      if (!this.sharedPreferences.contains("do_bitrate")) {	// Only when default value is used
        editor.putString("do_bitrate", "" + bitRate);
        editor.commit();
      }
      if (key != null) {
        reconnect = willBeConnected;
      }
      // The warning appears only when the user changes the rate to 5 while the settings screen is
      // open, and it opens on that screen.
      if ((key != null) && (bitRate == 5) && (bitRate != oldBitRate) && (PreferencesFromXml.instance != null)) {	// Warn of voice quality
        AlertDialog alertDialog = new AlertDialog.Builder(PreferencesFromXml.instance).create();
        alertDialog.setTitle(getResources().getString(R.string.warning));
        alertDialog.setMessage(getResources().getString(R.string.warning_voice_quality));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new IgnoreDialogListener(this));
        alertDialog.show();
      }
      unknownKey = false;
    }

    // Only the startup load uses do_server: the label is shown when there is no last server or the
    // last connect used auto-locate, otherwise the last server is shown.
    if ((key == null) || (key.compareTo("do_server") == 0)) {
      if (key == null) {
        boolean lastConnectAutoLocate = this.sharedPreferences.getBoolean("do_lastconnectautolocate", false);
        String lastServer = this.sharedPreferences.getString("do_server", "");
        if (lastServer.equals("") || lastConnectAutoLocate) {
          serverEdit.setText("");
          setAutoLocateText();
        } else {
          serverEdit.setText(lastServer);
          serverEdit.setSelection(lastServer.length());
        }
        nameView.requestFocus();
        if (!this.sharedPreferences.contains("do_server")) {	// Only when default value is used
          editor.putString("do_server", lastServer);
          editor.commit();
        }
      }
      unknownKey = false;
    }
    // Each history slot is created empty at startup if missing, before updateServerList reads all
    // of them.
    if ((key == null) || (key.compareTo("do_server1") == 0)) {
      if ((key == null) && !this.sharedPreferences.contains("do_server1")) {
        editor.putString("do_server1", "");
        editor.commit();
      }
      unknownKey = false;
    }
    if ((key == null) || (key.compareTo("do_server2") == 0)) {
      if ((key == null) && !this.sharedPreferences.contains("do_server2")) {
        editor.putString("do_server2", "");
        editor.commit();
      }
      unknownKey = false;
    }
    if ((key == null) || (key.compareTo("do_server3") == 0)) {
      if ((key == null) && !this.sharedPreferences.contains("do_server3")) {
        editor.putString("do_server3", "");
        editor.commit();
      }
      unknownKey = false;
    }
    // Builds the spinner once all four server keys exist, without adding a server.
    if (key == null) {
      updateServerList("");
    }
    if ((key == null) || (key.compareTo("do_connectonstart") == 0)) {
      connectOnStart = sharedPreferences.getBoolean("do_connectonstart", false);
      if (!sharedPreferences.contains("do_connectonstart")) {
        editor.putBoolean("do_connectonstart", connectOnStart);
        editor.commit();
      }
      unknownKey = false;
    }

    if ((key == null) || (key.compareTo("do_autoreconnect") == 0)) {
      autoReconnect = sharedPreferences.getBoolean("do_autoreconnect", false);
      if (!sharedPreferences.contains("do_autoreconnect")) {
        editor.putBoolean("do_autoreconnect", autoReconnect);
        editor.commit();
      }
      unknownKey = false;
    }
    if ((key == null) || (key.compareTo("do_autoreconnectsettingschange") == 0)) {
      autoReconnectOnSettings = sharedPreferences.getBoolean("do_autoreconnectsettingschange", true);
      if (!sharedPreferences.contains("do_autoreconnectsettingschange")) {
        editor.putBoolean("do_autoreconnectsettingschange", autoReconnectOnSettings);
        editor.commit();
      }
      unknownKey = false;
    }
    if ((key == null) || (key.compareTo("do_serverfulltext") == 0)) {
      fullTextServer = sharedPreferences.getBoolean("do_serverfulltext", false);
      if (!sharedPreferences.contains("do_serverfulltext")) {
        editor.putBoolean("do_serverfulltext", fullTextServer);
        editor.commit();
      }
      if (fullTextServer)
        serverEdit.setInputType(17);
      else
        serverEdit.setInputType(8211);
      unknownKey = false;
    }
    if ((key == null) || (key.compareTo("do_disablesounds") == 0)) {
      soundsDisabled = sharedPreferences.getBoolean("do_disablesounds", false);
      if (!sharedPreferences.contains("do_disablesounds")) {
        editor.putBoolean("do_disablesounds", soundsDisabled);
        editor.commit();
      }
      unknownKey = false;
    }

    if ((key == null) || (key.compareTo("do_nativeaudio") == 0)) {
      // Defaults to 2 on API 17 and up, otherwise 0; values outside 0 to 2 revert to that default.
      int defaultValue = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? 2 : 0;
      try {
        nativeAudioMode = Integer.parseInt(sharedPreferences.getString("do_nativeaudio", "" + defaultValue));
        if (nativeAudioMode < 0 || nativeAudioMode > 2)	// Valid values are 0 to 2
          throw new NumberFormatException();
      } catch (Exception e) {
        Toast.makeText(this, "An invalid native audio setting was encountered, reverting to default", Toast.LENGTH_LONG).show();
        editor.putString("do_nativeaudio", "" + defaultValue);
        editor.commit();
        nativeAudioMode = Integer.parseInt(sharedPreferences.getString("do_nativeaudio", "" + defaultValue));
      }
      if (!this.sharedPreferences.contains("do_nativeaudio")) {	// Only when default value is used
        editor.putString("do_nativeaudio", "" + nativeAudioMode);
        editor.commit();
      }
      if (key != null) {
        reconnect = willBeConnected;
      }
      unknownKey = false;
    }

    if ((key == null) || (key.compareTo("do_wakelock") == 0)) {
      wakeLockEnabled = sharedPreferences.getBoolean("do_wakelock", true);
      if (!sharedPreferences.contains("do_wakelock")) {
        editor.putBoolean("do_wakelock", wakeLockEnabled);
        editor.commit();
      }
      if (key != null) {
        reconnect = willBeConnected;
      }
      unknownKey = false;
    }
    if ((key == null) || (key.compareTo("do_sdwakelock") == 0)) {
      sdWakeLockEnabled = sharedPreferences.getBoolean("do_sdwakelock", false);
      if (!sharedPreferences.contains("do_sdwakelock")) {
        editor.putBoolean("do_sdwakelock", sdWakeLockEnabled);
        editor.commit();
      }
      if (key != null) {
        reconnect = willBeConnected;
      }
      unknownKey = false;
    }

    // Pro mode is always stored as false and the buffer position view stays hidden; a change
    // reloads the buffer size, closes the settings screen and may reconnect.
    if ((key == null) || (key.compareTo("do_promode") == 0)) {
      proMode = false;	// Not used in free version
      if (!sharedPreferences.contains("do_promode")) {
        editor.putBoolean("do_promode", proMode);
        editor.commit();
      }
      bufPosView.setVisibility(View.GONE);
      if (key != null) {
        updateBufferSize(sharedPreferences);
        // Close the settings screen so the changed mode takes effect
        finishActivity(113);
        Toast.makeText(this, getResources().getString(R.string.promode_change),
                       Toast.LENGTH_LONG).show();
        reconnect = willBeConnected;
      }
      unknownKey = false;
    }

    if ((key == null) || (key.compareTo("do_port") == 0)) {
      try {
        // Ports outside 0 to 65535 revert to 59010.
        port = Integer.parseInt(sharedPreferences.getString("do_port", "59010"));
        if (port < 0 || port > 65535)
          throw new NumberFormatException();
      } catch (Exception e) {
        Toast.makeText(this, "An invalid port number was entered, reverting to default", Toast.LENGTH_LONG).show();
        editor.putString("do_port", "59010");
        editor.commit();
        port = Integer.parseInt(sharedPreferences.getString("do_port", "59010"));
      }
      if (!this.sharedPreferences.contains("do_port")) {
        editor.putString("do_port", "" + port);
        editor.commit();
      }
      if (key != null) {
        reconnect = willBeConnected;
      }
      unknownKey = false;
    }

    // With auto-reconnect on settings enabled, the quit flag stops the current stream and
    // reconnectPending makes connectLoop start it again. If a restart is already pending, the
    // callback thread is blocked for 2 seconds first.
    if ((reconnect) && (willBeConnected)) {
      if (autoReconnectOnSettings) {
        // If a reconnect request is already pending, pause to let it complete
        if (reconnectPending) {
          try {
            Thread.sleep(2000);
          } catch (Exception e) {
          }
        }
        // Request quit of current audio thread
        reconnectPending = true;
        quitAudioThread = true;
      }
      else
        Toast.makeText(this, getResources().getString(R.string.disconnect_reconnect), Toast.LENGTH_SHORT).show();
    }
    // Logs unhandled keys, except three that other code writes to the same preferences.
    if ((key != null) && unknownKey && (key.compareTo("do_lastconnectautolocate") != 0) && (key.compareTo(POSTPONE_TIMESTAMP) != 0) && (key.compareTo(POSTPONE_DATETIME) != 0))
      Log.e("SoundWire", "In onSharedPreferenceChanged(), unknown preferences key = '" + key + "'");
  }


  /**
   * Sends a sticky broadcast with left, right, the time value scaled by 1/176.4, the sequence
   * number and the session id; the return value tells the caller whether VU data is enabled.
   */
  public boolean sendVUData(int left, int right, int timeMs) {
    if (vuDataEnabled) {
      Intent intent = new Intent();
      intent.setAction("com.draravio.custom.intent.action.VUDATA");
      intent.putExtra("data", new int[]{left, right, (int) (timeMs * 0.005668934240362812), ++vuSequence, audioSessionId});
      sendStickyBroadcast(intent);
    }
    return vuDataEnabled;
  }


  public void setBufPosDisplay(int nowPos, int startPos, int seeks, int len) {
  }


  // mask 1 = connected, any other value = disconnected
  public void setConnectButtonImage(int mask) {
    // May be called from the streaming thread; view changes are posted to the UI thread through
    // connectButton.
    switch(mask)
    {
      case 1:
        // Open the audio effect session deferred at connect time
        if (effectsPanelAvailable && !nativeAudioActive && audioSessionOpened && audioSessionId != 0) {
          Intent intent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
          intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
          intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
          sendBroadcast(intent);
          audioSessionOpened = false;
        }
        connectedState = true;
        wasConnected = true;
        connectButton.post(new LitButtonRunnable(this));
        break;
      default:
        connectedState = false;
        connectButton.post(new DimButtonDelayedRunnable(this));
        break;
    }
  }


  /**
   * Re-enables the connect button and refreshes the menu so Disconnect is greyed out again.
   */
  public final void resetConnectUi() {
    connectButton.setEnabled(true);
    supportInvalidateOptionsMenu();
    serverEdit.setEnabled(true);
    serverEdit.setFocusable(true);
    serverEdit.setFocusableInTouchMode(true);
    // Restore the user's server text if the auto-locate label replaced it and the field is not focused
    if (!savedServerText.equals("") && !serverEdit.isFocused())
      showServerText();
    bufPosView.setText(" ");
  }


  /**
   * Exposes the static quit flag through an instance method.
   */
  public boolean getQuitAudioThread() {return quitAudioThread;}


  /**
   * Runs one streaming session on the calling thread at urgent audio priority; the wake lock
   * choice is copied into locals so the release matches the acquire even if settings change during
   * the stream.
   */
  public final void connectLoop() {
    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

    boolean wl = wakeLockEnabled, sdWl = sdWakeLockEnabled;
    if (wl) {
      if (sdWl)
        sdWakeLock.acquire();
      else
        wakeLock.acquire();
      try {
        // The Wi-Fi lock is taken only together with a wake lock; a failure to acquire it is
        // ignored.
        wifiLock.acquire();
      } catch (Exception e) { }
    }

    // Read before this method commits, so it still holds the last server chosen in the UI.
    String lastServerUsed = sharedPreferences.getString("do_server", "");
    String server = serverEdit.getText().toString();
    int portNumber = port;
    // A port after the last ':' (or ',' if there is none) overrides the stored port:
    // "myhost:59011" gives host "myhost", port 59011, while "myhost:abc" or "myhost:70000" keep
    // the stored port and the full text as host.
    int n = server.lastIndexOf(':');
    if (n < 0)
      n = server.lastIndexOf(',');
    if (n >= 0) {
      int slot = n + 1;
      try {
        portNumber = Integer.parseInt(server.substring(slot).trim());
        if (portNumber < 0 || portNumber > 0xFFFF)	// Use stored port in case of port number range error
          portNumber = port;
        else	// Valid port number
          server = server.substring(0, n);
      } catch (Exception e) {
        portNumber = port;
      }
    }
    SharedPreferences.Editor editor = sharedPreferences.edit();
    // For auto-locate the host becomes empty; do_lastconnectautolocate is set true unless the
    // hidden server text equals the last server used, in which case it is left unchanged.
    if (server.equals(autoLocateText)) {	// Auto-locate
      server = "";
      if (savedServerText.equals("") || !savedServerText.equals(lastServerUsed))
        editor.putBoolean("do_lastconnectautolocate", true);
    }
    else	// Not auto-locate and specific server entered
      editor.putBoolean("do_lastconnectautolocate", false);
    editor.commit();

    server = server.trim();
    // connectLoop continues only after this call returns; a non-zero result posts RefreshRunnable.
    enetResult = enet_client(audioTrack, bufferSize, playbackHeadPosition,
                             nameView.getText().toString(), server, portNumber, reliableMode, latencySteer, compressionEnabled ? bitRate : 0);
    if (enetResult != ENET_ERR_NONE)
      connectButton.post(new RefreshRunnable(this));

    // Only the Java path owns a track; it is stopped, emptied and released so the next connect
    // builds a new one.
    if (!nativeAudioActive && (audioTrack != null)) {
      audioTrack.pause();
      audioTrack.flush();
      audioTrack.release();
      audioTrack = null;
    }

    // The close is sent only if the open was already sent (flag false) and an id is known; the id
    // and flag are then reset for the next session.
    if (effectsPanelAvailable && !audioSessionOpened && (audioSessionId != 0)) {
      Intent intent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
      intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
      intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
      sendBroadcast(intent);
    }
    audioSessionId = 0;
    audioSessionOpened = false;

    // Play a disconnect sound unless the disconnect was requested
    if (!soundsDisabled && !quitAudioThread && connectedState) {
      // Any earlier player is released before a new one is created, so only one disconnect sound
      // plays at a time.
      if (mediaPlayer != null)
        mediaPlayer.release();
      mediaPlayer = MediaPlayer.create(this, R.raw.soundwire_disconnect_filt);
      if (mediaPlayer != null) {
        mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.start();
      }
    }
    if (wl) {
      if (sdWl)
        connectButton.postDelayed(new ReleaseAllRunnable(this), 2500); // Allow up to 2.5 seconds to finish playing sample
      else
        connectButton.postDelayed(new ReleaseOneRunnable(this), 2500); // Allow up to 2.5 seconds to finish playing sample
    }

    final int retryLimit = 10;	// Maximum consecutive attempted connects for auto-reconnect
    // For example, with auto-reconnect on and a stream that keeps connecting and then dropping,
    // retryCount goes from 0 to 11 over eleven reconnects; on the twelfth drop 11 exceeds 10, so
    // it stops and resets to 0.
    boolean connectFailed = enetResult == ENET_ERR_CONNECT || enetResult == ENET_ERR_MULTI_FAIL;
    // Reconnects when auto-reconnect is on and the stop was not requested, or when a settings
    // change asked for it. The previous attempt must also have reached "connected"
    // (wasConnected) within the retry limit, or have failed to connect at all. A failed connect
    // does not count against the limit, and any other outcome resets the counter.
    if (((autoReconnect && !quitAudioThread) || reconnectPending) && ((wasConnected && retryCount <= retryLimit) || connectFailed)) {
      // Auto-reconnect, either from the setting or after settings changed
      if (reconnectPending)
        quitAudioThread = false;
      if (!connectFailed)
        ++retryCount;
      connectButton.postDelayed(new UpdateStateRunnable(this), 2000);
    } else {
      retryCount = 0;
      connectButton.postDelayed(new UpdateRunnable(this), 200);
    }
    // Cleared after the reconnect decision, which needed wasConnected.
    connectedState = false;
    wasConnected = false;
    connectButton.postDelayed(new DimButtonRunnable(this), 200);
  }


  /*
   * Tracks the audio session used by native audio output.
   * mode 0 closes any open session and records the current Visualizer session id,
   * mode 1 derives the native audio session id from it and opens an effect control session.
   */
  public void determineAudioSessionId(int mode) {
    // Mode 0 sends a close for any open session and waits 200 ms, then records a probe id. Mode 1
    // probes again and, only if the new id is more than one above the recorded one, takes
    // visualizerId + 1 as the native session and opens it: 40 then 42 gives 41, while 40 then 41
    // does nothing.
    if (effectsPanelAvailable) {
      Intent intent;

      switch (mode) {
        case 0:
          visualizerId = 0;
          if (audioSessionId != 0) {
            intent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
            intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
            sendBroadcast(intent);
            audioSessionId = 0;
            try {
              Thread.sleep(200);
            } catch (Exception e) { }
          }
          try {
            visualizerId = queryNativeSessionId();
          }
          catch (Exception e) {
            Log.d("SoundWire", "Exception from newVisualizer (case 0): " + e.getMessage());
          }
          break;

        case 1:
          if (visualizerId != 0) {
            if (audioSessionId != 0) {
              // A session already set means mode 0 did not clear it, so mode 1 only logs and
              // leaves the session unchanged.
              Log.d("SoundWire", "determineAudioSessionId: Unexpected non-zero audioSessionId");
            } else {
              try {
                int id = queryNativeSessionId();
                if (id > visualizerId + 1) {
                  audioSessionId = visualizerId + 1;
                  Log.d("SoundWire", "Determined native audio session ID " + audioSessionId);
                  intent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
                  intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
                  intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
                  sendBroadcast(intent);
                }
              } catch (Exception e) {
                Log.d("SoundWire", "Exception from newVisualizer (case 1): " + e.getMessage());
              }
            }
          }
          break;

        default:
          Log.e("SoundWire", "determineAudioSessionId: Unknown action code " + mode);
          break;
      }
    }
  }


  /**
   * Returns an empty string if the package lookup fails, so the title shows only "v".
   */
  private String getAppVersion() {
    String str = "";
    try {
      str = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(getClass().getSimpleName(), "Name not found: " + e.toString(), e);
    }
    return str;
  }


  /**
   * Result codes named in errorMessage; connectLoop treats codes 15 and 21 as failures to connect,
   * which do not count against the reconnect limit.
   */
  private static final int ENET_ERR_NONE = 0;
  private static final int ENET_ERR_CONNECT = 15;
  private static final int ENET_ERR_MULTI_FAIL = 21;

}
