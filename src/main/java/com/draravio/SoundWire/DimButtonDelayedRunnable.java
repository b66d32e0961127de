/*
 * Task that switches the connect button to the dim image, then passes false to showNotification on
 * the parent.
 */
package com.draravio.SoundWire;

import com.draravio.SoundWireFree.R;

final class DimButtonDelayedRunnable implements Runnable
{
	final SoundWire wire;
	DimButtonDelayedRunnable(SoundWire parent)
	{
		wire = parent;
	}

	@Override
	public final void run()
	{
		// Dim the button.
		wire.connectButton.setImageResource(R.drawable.button_dim);
		wire.showNotification(false);
	}
}
