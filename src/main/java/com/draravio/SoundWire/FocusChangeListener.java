package com.draravio.SoundWire;

import android.view.View;

final class FocusChangeListener implements View.OnFocusChangeListener
{
	final SoundWire wire;
	FocusChangeListener(SoundWire parent)
	{
		wire = parent;
	}

	@Override
	public final void onFocusChange(View v, boolean hasFocus)
	{
		// If the view gains focus, show the server text.
		if(hasFocus) wire.showServerText();
	}
}
