package com.draravio.SoundWire;

import android.view.KeyEvent;
import android.view.View;

final class KeyEnterListener implements View.OnKeyListener
{
	final SoundWire wire;
	KeyEnterListener(SoundWire parent)
	{
		wire = parent;
	}

	// Detect the Enter key press and use it as a connect button click.
	@Override
	public final boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// If the user presses Enter
		if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
		{
			// And the connect button is available
			if(wire.connectButton.isEnabled())
			{
				SoundWire.startConnect(wire, false);
			}
			// Enter is consumed even when the button is disabled, so no other listener sees it.
			return true;
		}

		// Otherwise, other OnKeyListeners can handle it.
		return false;
	}
}
