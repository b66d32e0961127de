/*
 * Four int constants, each assigned once in the static initializer below.
 */
package android.support.v7.a;

public final class j
{
	public static final int a;
	public static final int b;
	public static final int c;
	public static final int d;

	static
	{
		a = 2131492866;
		b = 2131492878;
		c = 2131492877;
		d = 2131492881;
	}
}
