/*
 * Releases the parent's wifiLock, ignoring any exception, and then its wakeLock.
 */
package com.draravio.SoundWire;

final class ReleaseOneRunnable implements Runnable
{
	final SoundWire wire;
	ReleaseOneRunnable(SoundWire parent)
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

		wire.wakeLock.release();
	}
}
