// Stand-in for the support library's AppCompatActivity, which can't be had here. It keeps the
// shortened member names that the app calls and hands each one on to the platform Activity.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity
{
	// The action bar, or null when the theme has none.
	public ActionBar d()
	{
		android.app.ActionBar bar = getActionBar();
		return bar == null ? null : new ActionBar(bar);
	}

	// Rebuilds the options menu.
	public void b()
	{
		invalidateOptionsMenu();
	}
}
