package com.draravio.SoundWire;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import com.draravio.SoundWireFree.R;

/** Sets up the settings page from an XML file. */
public class PreferencesFromXml extends PreferenceActivity
{
	// The running settings activity, or null.
	public static PreferencesFromXml instance;

	// Called when the settings activity is started.
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Load preference list from XML.
		addPreferencesFromResource(R.xml.preferences);

		// Hide the reliable transfer setting.
		try
		{
			// If either lookup returns null, the cast or the remove throws and the empty catch
			// leaves the screen unchanged.
			Preference hideNetwork = findPreference("do_reliable");
			PreferenceGroup hideCategory = (PreferenceGroup)findPreference("category_comm_preferences");
			hideCategory.removePreference(hideNetwork);
		}
		catch(Exception e) { }

		// Hide the "do_promode" setting.
		{
			// No try block here, so a missing "do_promode" or advanced category throws out of
			// onCreate.
			Preference promodeToggle = findPreference("do_promode");
			PreferenceGroup promodeCategory = (PreferenceGroup)findPreference("category_advanced_preferences");
			promodeCategory.removePreference(promodeToggle);

			// Hide latency steering.
			try
			{
				Preference hideSteer = findPreference("do_latencysteer");
				PreferenceGroup hideCategory = (PreferenceGroup)findPreference("category_comm_preferences");
				hideCategory.removePreference(hideSteer);
			}
			catch(Exception e) { }

			// Hide the buffer size setting.
			try
			{
				Preference hideBuffer = findPreference("do_buffersize_ms");
				PreferenceGroup hideCategory = (PreferenceGroup)findPreference("category_comm_preferences");
				hideCategory.removePreference(hideBuffer);
			}
			catch(Exception e) { }
		}

		// If native audio can't be used, remove the "Use native audio" setting.
		if(!SoundWire.nativeLoaded)
		{
			try
			{
				Preference hideNative = findPreference("do_nativeaudio");
				PreferenceGroup hideCategory = (PreferenceGroup)findPreference("category_device_preferences");
				hideCategory.removePreference(hideNative);
			}
			catch(Exception e) { }
		}

		// Set last, so instance stays null while preferences are still being removed.
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Cleared so the static field does not hold a destroyed activity.
		instance = null;
	}
}
