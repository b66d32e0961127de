// Stand-in for the support library's ActionBar, which can't be had here. It hands the one member
// that the app calls on to the platform action bar.
package android.support.v7.app;

public class ActionBar
{
	final android.app.ActionBar bar;
	ActionBar(android.app.ActionBar platformBar)
	{
		bar = platformBar;
	}

	// Sets the title.
	public void a(CharSequence title)
	{
		bar.setTitle(title);
	}
}
