package com.draravio.SoundWire;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Holds a weak reference to an object.
*/
public final class WeakBinder extends Binder
{
	/**
	 * Weak, so handing out the binder does not keep the referent alive.
	 */
	private WeakReference reference;

	// Create a weak binder to the given object.
	public WeakBinder(Object referent)
	{
		reference = new WeakReference<>(referent);
	}

	// Return the referenced object, or null if it's been GC'd.
	public final Object getService()
	{
		return reference.get();
	}
}
