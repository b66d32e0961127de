package com.draravio.SoundWire;

import android.graphics.Point;
import android.support.v7.app.ActionBar;

import com.draravio.SoundWireFree.R;

final class TitleUpdater implements Runnable
{
	final SoundWire wire;
	TitleUpdater(SoundWire parent)
	{
		wire = parent;
	}

	@Override
	public final void run()
	{
		// Build the title from the app name and byline.
		String title = wire.getResources().getString(R.string.app_name) + " " + wire.getResources().getString(R.string.by_georgielabs);

		// Show the title
		final ActionBar bar = wire.getSupportActionBar();
		// The action bar may be absent, so the title is set only when one exists.
		if(null != bar) bar.setTitle(title);

		if(wire.nameSaved)
		{
			// Compute the tip position.
			int[] location = new int[2];
			wire.connectButton.getLocationOnScreen(location);

			// Place the tip below the connect button.
			final Point startPoint = new Point(location[0] - wire.connectButton.getMeasuredWidth() / 8, location[1] + wire.connectButton.getMeasuredHeight() * 3 / 4);

			SoundWire.showPopup(wire, wire, startPoint);
		}
	}
}
