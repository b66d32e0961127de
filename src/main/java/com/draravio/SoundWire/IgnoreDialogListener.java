/*
 * Dialog click handler that does nothing with the dialog or the button index it receives.
 */
package com.draravio.SoundWire;

import android.content.DialogInterface;

final class IgnoreDialogListener implements DialogInterface.OnClickListener
{
	final SoundWire wire;
	IgnoreDialogListener(SoundWire parent)
	{
		wire = parent;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// Do nothing.
	}
}
