/*
 * Task that redisplays the message for the parent's stored enetResult code.
 */
package com.draravio.SoundWire;

final class RefreshRunnable implements Runnable
{
	final SoundWire wire;
	RefreshRunnable(SoundWire parent)
	{
		wire = parent;
	}

	@Override
	public final void run()
	{
		// Refresh the error message.
		wire.showError(wire.enetResult);
	}
}
