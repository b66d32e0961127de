// Stand-in for the ad SDK's banner view: the ad service is not rebuilt. It is an empty view that
// loads nothing.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	// Loads nothing.
	public void loadAd(AdRequest request)
	{
	}
}
