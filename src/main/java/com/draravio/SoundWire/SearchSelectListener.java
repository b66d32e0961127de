package com.draravio.SoundWire;

import android.view.View;

final class SearchSelectListener implements View.OnClickListener
{
	final SoundWire wire;
	SearchSelectListener(SoundWire parent)
	{
		wire = parent;
	}

	// Open the server list, preselecting the typed server if it is listed.
	@Override
	public final void onClick(View v)
	{
		// Select the "Manual entry" position first.
		wire.serverSpinner.setSelection(0);

		// See if this server name is in the list.
		String text = wire.serverEdit.getText().toString();
		if(text.length() != 0)
		{
			// Starts at 1 because position 0 is the hidden manual-entry row.
			for(int position = 1; position < wire.serverSpinner.getCount(); ++position)
			{
				Object entry = wire.serverSpinner.getItemAtPosition(position);
				// equals compares the String with the spinner item, so only items that are Strings
				// with the same text match.
				if(text.equals(entry))
				{
					// Auto-select a server.
					wire.serverSpinner.setSelection(position);
					break;
				}
			}
		}

		// Show the drop down.
		wire.serverSpinner.performClick();
	}
}
