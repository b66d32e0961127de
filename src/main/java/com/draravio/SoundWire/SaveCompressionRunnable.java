package com.draravio.SoundWire;

import android.content.SharedPreferences;

final class SaveCompressionRunnable implements Runnable
{
	final SoundWire wire;
	SaveCompressionRunnable(SoundWire parent)
	{
		wire = parent;
	}

	@Override
	public final void run()
	{
		// Compression is turned off before saving, so the stored value follows the one in use.
		SoundWire.clearCompression(wire);

		// Save the new compression setting.
		SharedPreferences.Editor editor = wire.sharedPreferences.edit();
		editor.putBoolean("do_compression", wire.compressionEnabled);
		editor.commit();
	}
}
