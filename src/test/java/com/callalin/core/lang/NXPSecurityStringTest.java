/*
 * Checks that NXPSecurityString copies the chars it is given, and that clear zeroes that copy in
 * place while keeping its length.
 */
package com.callalin.core.lang;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith( RobolectricTestRunner.class )
public class NXPSecurityStringTest
{
	@Test
	public void clearZeroesTheCharsItHolds()
	{
		char[] source = "pw12".toCharArray();
		NXPSecurityString secure = new NXPSecurityString( source );
		// Changing the caller's array after construction must not change the held text.
		source[0] = 'x';
		char[] held = secure.getchars();
		assertEquals( 'p', secure.charAt( 0 ) );
		assertEquals( "w1", secure.subSequence( 1, 3 ).toString() );

		secure.clear();
		assertEquals( 4, secure.length() );
		assertArrayEquals( new char[4], held );
		assertEquals( '\0', secure.charAt( 3 ) );
		assertEquals( 'x', source[0] );
	}
}
