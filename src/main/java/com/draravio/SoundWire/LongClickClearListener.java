package com.draravio.SoundWire;

import android.content.SharedPreferences;
import android.view.View;

final class LongClickClearListener implements View.OnLongClickListener
{
	final SoundWire wire;
	LongClickClearListener(SoundWire parent)
	{
		wire = parent;
	}

	@Override
	public final boolean onLongClick(View w)
	{
		// Overwrite the server list.
		SharedPreferences.Editor editor = wire.sharedPreferences.edit();
		editor.putString("do_server", "");
		// Lines 2 to 4 clear "do_server1" to "do_server3", the slots after the base "do_server"
		// key.
		for(int line = 2; line < 5; ++line)
				editor.putString("do_server" + (line - 1), "");
		// commit writes synchronously, so the clear is stored before the UI is reset.
		editor.commit();

		// Deselect the button.
		wire.serverListButton.setPressed(false);
		// Delete the server string.
		SoundWire.addToServerList(wire, "");
		// Tell the user the server list is reset.
		wire.showError(52);
		// Returning true consumes the long press, so no normal click follows.
		return true;
	}
}
