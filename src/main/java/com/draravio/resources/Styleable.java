package com.draravio.resources;

import com.draravio.SoundWireFree.R;

/**
 * Attribute arrays read by the app's own views, taken from the declare-styleable entries in res/values.
*/
public final class Styleable
{
	// Index 0: the summaries text array.
	public static final int[] ListPreferenceWithSummary = R.styleable.ListPreferenceWithSummary;
}
