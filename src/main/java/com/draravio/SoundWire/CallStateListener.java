package com.draravio.SoundWire;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

final class CallStateListener extends PhoneStateListener
{
	final SoundWire wire;
	CallStateListener(SoundWire parent)
	{
		wire = parent;
	}

	@Override public final void onCallStateChanged(int state, String incomingNumber)
	{
		// Mute the device when a call is active, unmute when idle.
		wire.enet_client_mute((state != TelephonyManager.CALL_STATE_IDLE));
	}
}
