/*
 * Task that shows the lit connect button image and passes true to showNotification, the reverse of
 * the dim-button tasks.
 */
package com.draravio.SoundWire;

import com.draravio.SoundWireFree.R;

final class LitButtonRunnable implements Runnable
{
	final SoundWire wire;
	LitButtonRunnable(SoundWire parent)
	{
		wire = parent;
	}

	@Override
	public final void run()
	{
		// Light the button.
		wire.connectButton.setImageResource(R.drawable.button);
		wire.showNotification(true);
	}
}
