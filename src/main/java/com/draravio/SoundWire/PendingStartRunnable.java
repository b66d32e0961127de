package com.draravio.SoundWire;

final class PendingStartRunnable implements Runnable
{
	final SoundWire wire;
	PendingStartRunnable(SoundWire parent)
	{
		wire = parent;
	}

	@Override
	public final void run()
	{
		// The flag is cleared before reporting so the error shows once per pending request.
		if(SoundWire.serviceStarted)
		{
			// Clear the pending flag.
			SoundWire.serviceStarted = false;
			SoundWire.requestQuitAudioThread();
			wire.showError(6);
			// Reset the button / icon.
			wire.resetConnectUi();
		}
	}
}
