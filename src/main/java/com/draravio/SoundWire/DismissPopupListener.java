/*
 * Click listener tied to one popup window; any click on the view it is attached to dismisses that
 * popup.
 */
package com.draravio.SoundWire;

import android.view.View;
import android.widget.PopupWindow;

final class DismissPopupListener implements View.OnClickListener
{
	final SoundWire wire;
	private final PopupWindow popup;
	DismissPopupListener(SoundWire parent, PopupWindow popupWindow)
	{
		wire = parent;
		popup = popupWindow;
	}

	@Override
	public final void onClick(View v)
	{
		// Close the popup.
		popup.dismiss();
	}
}
