package com.draravio.SoundWire;

final class UpdateStateRunnable implements Runnable
{
	final SoundWire wire;
	UpdateStateRunnable(SoundWire parent)
	{
		wire = parent;
	}

	@Override
	public final void run()
	{
		SoundWire.clearReconnectPending(wire);

		// Still running means the audio thread stopped without being told to quit, so a restart is
		// tried.
		if(!SoundWire.quitAudioThread)
		{
			// Probably an error, clear the message display
			wire.bufPosView.setText(" ");
			// Try to restart.
			SoundWire.startConnect(wire, false);
		}
		else
		{
			// Undim the button.
			wire.resetConnectUi();
		}
	}
}
