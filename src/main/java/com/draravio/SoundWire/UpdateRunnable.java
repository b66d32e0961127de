/*
 * Task that restores the connect button and related interface through resetConnectUi.
 */
package com.draravio.SoundWire;

final class UpdateRunnable implements Runnable
{
	final SoundWire wire;
	UpdateRunnable(SoundWire parent)
	{
		wire = parent;
	}

	@Override
	public final void run()
	{
		// Undim the button.
		wire.resetConnectUi();
	}
}
