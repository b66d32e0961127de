/*
 * Task that starts a connection attempt on the parent, with the flag false.
 */
package com.draravio.SoundWire;

final class ConnectOnStartRunnable implements Runnable
{
	final SoundWire wire;
	ConnectOnStartRunnable(SoundWire parent)
	{
		wire = parent;
	}

	@Override
	public final void run()
	{
		SoundWire.startConnect(wire, false);
	}
}
