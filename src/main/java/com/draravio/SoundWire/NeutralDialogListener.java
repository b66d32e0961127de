/*
 * Dialog click handler that ignores both the dialog and which button was pressed.
 */
package com.draravio.SoundWire;

import android.content.DialogInterface;

final class NeutralDialogListener implements DialogInterface.OnClickListener
{
	final SoundWire wire;
	NeutralDialogListener(SoundWire parent)
	{
		wire = parent;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton)
	{
		// Do nothing.
	}
}
