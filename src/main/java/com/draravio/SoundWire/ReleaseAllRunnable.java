/*
 * Releases the parent's wifiLock, ignoring any exception it throws, then releases its sdWakeLock.
 */
package com.draravio.SoundWire;

final class ReleaseAllRunnable implements Runnable
{
	final SoundWire wire;
	ReleaseAllRunnable(SoundWire parent)
	{
		wire = parent;
	}

	@Override
	public final void run()
	{
		try
		{
			wire.wifiLock.release();
		}
		catch(Exception e) {}

		wire.sdWakeLock.release();
	}
}
