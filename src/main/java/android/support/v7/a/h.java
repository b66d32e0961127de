/*
 * Three int constants, each assigned once in the static initializer.
 */
package android.support.v7.a;

public final class h
{
	public static final int a;
	public static final int b;
	public static final int c;

	static
	{
		a = 2131361796;
		b = 2131361795;
		c = 2131361794;
	}
}
