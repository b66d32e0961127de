package com.draravio.SoundWire;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draravio.SoundWireFree.R;

import java.util.List;

final class DropDownAdapter extends ArrayAdapter
{
	final SoundWire wire;
	DropDownAdapter(SoundWire parent, Context context, List values)
	{
		super(context, R.layout.support_simple_spinner_dropdown_item, values);

		wire = parent;
	}

	// Return a text view for the drop-down box.
	@Override
	public final View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		View text;
		// Hide the top (manual entry) position.
		if(position == 0)
		{
			// A fresh view each time, never recycled, so its zero height cannot leak into other
			// rows.
			TextView label = new TextView(getContext());
			text = label;
			// Set a height of zero and make it invisible.
			label.setHeight(0);
			label.setVisibility(TextView.GONE);
		}
		else
		{
			// Otherwise, show the name at this position.
			text = super.getDropDownView(position, null, parent);
		}

		parent.setVerticalScrollBarEnabled(false);

		// Fix the color on older Android versions.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ((TextView)text).setTextColor(Color.BLACK);

		return text;
	}
}
