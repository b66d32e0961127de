/*
 * Service binding callbacks: on connect the binder is read as a WeakBinder, the service it holds
 * is given the activity, and connectAllowed becomes true; on disconnect connectAllowed becomes
 * false.
 */
package com.draravio.SoundWire;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ServiceConnectionImpl implements ServiceConnection
{
	final SoundWire wire;
	ServiceConnectionImpl(SoundWire parent)
	{
		wire = parent;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder)
	{
		SoundWireService service = (SoundWireService)((WeakBinder)binder).getService();
		service.setSoundWire(wire);
		wire.connectAllowed = true;
	}

	@Override
	public final void onServiceDisconnected(ComponentName className)
	{
		wire.connectAllowed = false;
	}
}
