package com.draravio.SoundWire;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.draravio.SoundWireFree.R;

import java.lang.reflect.Method;

/**
 * Foreground service that forwards received intents to the main activity.
*/
public class SoundWireService extends IntentService
{
	// The main activity, set once it has bound to this service.
	SoundWire soundWire = null;

	public SoundWireService()
	{
		super("SoundWireService");
	}

	// Update the reference to SoundWire.
	public final void setSoundWire(SoundWire parent)
	{
		soundWire = parent;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// The binder holds the service only weakly, so the client side can get null from
		// getService.
		return new WeakBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning false means onRebind will not be called for later binds.
		return false;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate()
	{
		super.onCreate();

		Intent main = new Intent(getApplicationContext(), SoundWire.class);
		// Request code 0 and flags 0; the same PendingIntent is reused for identical intents.
		PendingIntent mainContent = PendingIntent.getActivity(getApplicationContext(), 0, main, 0);

		Notification note = new NotificationCompat.Builder(this).setContentIntent(mainContent).setSmallIcon(R.drawable.icon_status).setTicker(getText(R.string.notification_ticker_text)).setWhen(System.currentTimeMillis()).setOngoing(true).setContentTitle(getText(R.string.notification_title)).setContentText(getText(R.string.notification_message)).build();

		boolean success = false;

		// Use startForeground when available, else fall back to setForeground.
		try
		{
			// Looked up by reflection so the class still works where startForeground does not
			// exist; id 1 names the notification.
			Method method = getClass().getMethod("startForeground", int.class, Notification.class);
			method.invoke(this, 1, note);
			success = true;
		}
		catch(Exception e) { }

		// Only reached if the startForeground call failed for any reason.
		if(!success) try
		{
			Method method = getClass().getMethod("setForeground", boolean.class);
			method.invoke(this, true);
		}
		catch(Exception e) { Log.e("SoundWireService", "Could not find/run startForeground/setForeground: " + e.toString()); }
	}

	@Override
	public void onDestroy()
	{
		boolean success = false;

		// Use stopForeground when available, else fall back to setForeground.
		try
		{
			// Argument true also removes the notification posted in onCreate.
			Method method = getClass().getMethod("stopForeground", boolean.class);
			method.invoke(this, true);
			success = true;
		}
		catch(Exception e) { }

		if(!success) try
		{
			Method method = getClass().getMethod("setForeground", boolean.class);
			method.invoke(this, false);
		}
		catch(Exception e) { Log.e("SoundWireService", "Could not find/run stopForeground/setForeground: " + e.toString()); }

		// Foreground state is dropped before the base teardown.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		{
			// Copied once into a local so the null check and the call use the same reference.
			SoundWire parent = soundWire;

			if(parent == null)
			{
				// No activity attached yet; flag the request for later.
				SoundWire.serviceStarted = true;
			}
			else parent.connectLoop();
		}
	}
}
