/*
 * One int constant, assigned once in the static initializer.
 */
package android.support.v7.a;

public final class d
{
	public static final int a;

	static
	{
		a = 2131230723;
	}
}
