/*
 * Click handler for a text field: it turns on focusability, including in touch mode, then requests
 * focus only if the field lacks it. The clicked view must be an EditText, since it is cast
 * directly.
 */
package com.draravio.SoundWire;

import android.view.View;
import android.widget.EditText;

final class FocusEditTextListener implements View.OnClickListener
{
	final SoundWire wire;
	FocusEditTextListener(SoundWire parent)
	{
		wire = parent;
	}

	@Override
	public final void onClick(View v)
	{
		// Make the clicked text field editable.
		EditText textEdit = (EditText)v;
		textEdit.setFocusable(true);
		textEdit.setFocusableInTouchMode(true);
		// Place the cursor.
		if(!textEdit.isFocused()) textEdit.requestFocus();
	}
}
