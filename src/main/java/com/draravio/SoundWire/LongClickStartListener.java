/*
 * A long click starts a connection with the flag set to true and reports the event as consumed.
 */
package com.draravio.SoundWire;

import android.view.View;

final class LongClickStartListener implements View.OnLongClickListener
{
	final SoundWire wire;
	LongClickStartListener(SoundWire parent)
	{
		wire = parent;
	}

	@Override
	public final boolean onLongClick(View v)
	{
		SoundWire.startConnect(wire, true);
		return true;
	}
}
