package com.draravio.SoundWire;

final class StopRunnable implements Runnable
{
	final SoundWire wire;
	StopRunnable(SoundWire parent)
	{
		wire = parent;
	}

	@Override
	public final void run()
	{
		SoundWire.startConnect(wire, false);
	}
}
