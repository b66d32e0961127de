/*
 * Two int constants, each assigned once in the static initializer.
 */
package android.support.v7.a;

public final class k
{
	public static final int a;
	public static final int b;

	static
	{
		a = 2131558659;
		b = 2131558647;
	}
}
