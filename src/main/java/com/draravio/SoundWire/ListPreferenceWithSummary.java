package com.draravio.SoundWire;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.draravio.SoundWireFree.R;

/**
 * List preference that shows a summary line under each entry in its selector dialog.
*/
public class ListPreferenceWithSummary extends ListPreference
{
	// Custom summary lines.
	private CharSequence[] summaries;

	public ListPreferenceWithSummary(Context context)
	{
		this(context, null);
	}

	/** Constructor.
		Gets the list of custom summary lines from the XML file.
	*/
	public ListPreferenceWithSummary(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Get the array of summary strings from the XML file.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ListPreferenceWithSummary, 0, 0);

		// A missing attribute leaves summaries null, which the dialog step rejects.
		summaries = array.getTextArray(R.styleable.ListPreferenceWithSummary_summaries);
		// The typed array must be recycled once read, and it must not be used after this.
		array.recycle();
	}

	/** Called just before the dialog is shown.
		Overridden here to add support for the custom summary strings.
	*/
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		// All three arrays are needed because the adapter pairs each entry with a summary by
		// position.
		if(getEntries() == null || getEntryValues() == null || summaries == null)
			throw new IllegalStateException("ListPreferenceWithSummary requires entries, summaries, and entryValues arrays.");

		// Find the index of the current setting.
		int preselect = findIndexOfValue(getSharedPreferences().getString(getKey(), "xxx"));

		// Install a custom adapter that displays entries and summaries.
		builder.setAdapter(new SummaryAdapter(getContext(), preselect, getEntries(), summaries), this);

		// The toast is shown every time the dialog opens, before the base class builds the dialog.
		SoundWire.showNativeAudioToast(getContext());

		// The base call comes after setAdapter so the custom adapter and click listener are
		// already installed.
		super.onPrepareDialogBuilder(builder);
	}
}
