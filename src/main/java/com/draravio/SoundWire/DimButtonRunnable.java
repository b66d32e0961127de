/*
 * When run, shows the dim image on the connect button and passes false to showNotification.
 */
package com.draravio.SoundWire;

import com.draravio.SoundWireFree.R;

final class DimButtonRunnable implements Runnable
{
	final SoundWire wire;
	DimButtonRunnable(SoundWire parent)
	{
		wire = parent;
	}

	@Override
	public final void run()
	{
		// Dark button.
		wire.connectButton.setImageResource(R.drawable.button_dim);
		wire.showNotification(false);
	}
}
