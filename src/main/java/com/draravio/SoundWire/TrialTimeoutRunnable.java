package com.draravio.SoundWire;

/**
 * Ends the running session only through SoundWire's static quit request.
 */
final class TrialTimeoutRunnable implements Runnable
{
	final SoundWire wire;
	TrialTimeoutRunnable(SoundWire parent)
	{
		wire = parent;
	}

	@Override
	public final void run()
	{
		// After a trial timeout the session does not reconnect by itself, so the screen is reset instead.
		SoundWire.requestQuitAudioThread();
	}
}
