package com.draravio.SoundWire;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.draravio.SoundWireFree.R;

/**
 * Adapter for a single-choice list dialog.
 * Uses a specific layout with support for showing summary lines and a radio button in the list.
*/
public final class SummaryAdapter extends ArrayAdapter
{
	// List of summary lines for each item
	private CharSequence[] summaries;
	// Starting choice
	private int selectedIndex;

	public SummaryAdapter(Context context, int initial_selection, CharSequence[] entries, CharSequence[] summary_lines)
	{
		// The layout passed here is only a default; getView inflates its own rows.
		super(context, R.layout.select_dialog_singlechoice_with_summary, entries);

		summaries = summary_lines;
		selectedIndex = initial_selection;
	}

	// Show a single list item.
	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent)
	{
		View ret;
		// Reused rows keep their old state, so the radio button is set for every position below.
		if(null == convertView)
		{
			// No view to reuse, so inflate the layout.
			ret = LayoutInflater.from(getContext()).inflate(R.layout.select_dialog_singlechoice_with_summary, null);
		}
		else ret = convertView;

		// Show the name (text1)
		CharSequence text = (CharSequence)getItem(position);
		if(null != text)
		{
			TextView title_text = (TextView)ret.findViewById(R.id.text1);
			if(null != title_text) title_text.setText(text);
		}

		// Show the summary (text2) if any.
		if(null != summaries && position >= 0 && position < summaries.length)
		{
			text = summaries[position];
			TextView summary_text = (TextView)ret.findViewById(R.id.text2);
			if(null != summary_text) summary_text.setText(text);
		}

		// Only the radio button that starts selected is checked.
		RadioButton button = (RadioButton)ret.findViewById(R.id.radio);
		if(null != button) button.setChecked(position == selectedIndex);

		return ret;
	}
}
