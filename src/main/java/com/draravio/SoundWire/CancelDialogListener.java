/*
 * Dialog click handler that takes no action for whichever button was pressed.
 */
package com.draravio.SoundWire;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener
{
	final SoundWire wire;
	CancelDialogListener(SoundWire parent)
	{
		wire = parent;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton)
	{
		// Do nothing.
	}
}
