package com.draravio.SoundWire;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

final class LaunchMainClickListener implements DialogInterface.OnClickListener
{
	final SoundWire wire;
	LaunchMainClickListener(SoundWire parent)
	{
		wire = parent;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		Intent start_intent = new Intent(Intent.ACTION_MAIN);
		// The component is named explicitly, so the launch targets that package and not this app.
		start_intent.setComponent(new ComponentName("com.draravio.SoundWire", "com.draravio.SoundWire.SoundWire"));

		// Launch the main SoundWire package.
		wire.startActivity(start_intent);
		// The exit flag is set after startActivity, so only a launch that did not throw sets it.
		SoundWire.setExitApp();

		// Close this version.
		wire.finish();
	}
}
