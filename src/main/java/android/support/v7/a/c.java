/*
 * Four int constants, each assigned once in the static initializer.
 */
package android.support.v7.a;

public final class c
{
	public static final int a;
	public static final int b;
	public static final int c;
	public static final int d;

	static
	{
		a = 2131165184;
		b = 2131165185;
		c = 2131165189;
		d = 2131165187;
	}
}
