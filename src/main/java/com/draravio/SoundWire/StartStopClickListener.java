/*
 * Click listener that starts a connection with the flag false, as the Enter key handler does.
 */
package com.draravio.SoundWire;

import android.view.View;

final class StartStopClickListener implements View.OnClickListener
{
	final SoundWire wire;
	StartStopClickListener(SoundWire parent)
	{
		wire = parent;
	}

	@Override
	public final void onClick(View v)
	{
		SoundWire.startConnect(wire, false);
	}
}
