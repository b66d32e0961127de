// Stand-in for the support library's notification builder, which can't be had here. It keeps the
// shortened member names that the app calls and hands each one on to the platform builder.
package android.support.v7.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class ar
{
	final Notification.Builder builder;
	public ar(Context context)
	{
		builder = new Notification.Builder(context);
	}

	// Content intent.
	public ar a(PendingIntent intent)
	{
		builder.setContentIntent(intent);
		return this;
	}

	// Small icon.
	public ar a(int icon)
	{
		builder.setSmallIcon(icon);
		return this;
	}

	// Ticker text.
	public ar c(CharSequence ticker)
	{
		builder.setTicker(ticker);
		return this;
	}

	// Time shown.
	public ar a(long when)
	{
		builder.setWhen(when);
		return this;
	}

	// Ongoing.
	public ar a()
	{
		builder.setOngoing(true);
		return this;
	}

	// Title.
	public ar a(CharSequence title)
	{
		builder.setContentTitle(title);
		return this;
	}

	// Text.
	public ar b(CharSequence text)
	{
		builder.setContentText(text);
		return this;
	}

	// The notification.
	public Notification b()
	{
		return builder.build();
	}
}
