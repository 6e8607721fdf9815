/*
 * Checks the crypto and byte helpers against answers worked out independently. The token request's
 * body is decrypted with an npsn-derived AES key built here with the JDK, and NXCrypto's
 * HMAC-SHA256 and SHA-512 must give fixed digests. Its RSA output is decrypted with the matching
 * private key, and NXByteUtil and NXJsonUtil are checked for placeholder replacement and
 * JSON-object fields. The session's npsn and umKey are set before the body is built, because the
 * decrypted body must carry that umKey.
 */
package com.callalin.core.util;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.request.NXToyCreateNPTokenRequest;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.util.NXCrypto.NXCrypto;
import com.callalin.testing.Harness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith( RobolectricTestRunner.class )
public class CryptoHelpersTest
{
	@Test
	public void boltBodyIsEncryptedWithTheNpsnKeyAndRoundTrips() throws Exception
	{
		Harness.start();
		long npsn = 1234567890123L;
		NXToySession session = NXToySessionManager.getInstance().getSession();
		session.setNpsn( npsn );
		session.setUMKey( "um-key-1" );

		byte[] body = new NXToyCreateNPTokenRequest().getMessageBody();

		// The NPSN key, made independently: AES-128-ECB of digits 4..18 of the zero-padded npsn,
		// keyed with digits 3..18.
		String digits = String.format( "%019d", npsn );
		// For npsn 1234567890123 the padded string is 0000001234567890123. substring(3) gives the
		// 16 characters 0001234567890123, a 128-bit key, and substring(4) gives the 15 characters
		// 001234567890123, which PKCS5 padding fills out to one 16-byte block.
		byte[] key = aes( Cipher.ENCRYPT_MODE, digits.substring( 3 ).getBytes(), digits.substring( 4 ).getBytes() );
		// Encrypting those 15 bytes gives exactly 16 bytes, so copyOf keeps the whole ciphertext;
		// that ciphertext is the key that decrypts the request body.
		JSONObject plain = new JSONObject( new String( aes( Cipher.DECRYPT_MODE, Arrays.copyOf( key, 16 ), body ), StandardCharsets.UTF_8 ) );
		assertEquals( "um-key-1", plain.getString( "umKey" ) );

		NXCrypto crypto = new NXCrypto();
		byte[] data = "{\"a\":\"\u00e9\"}".getBytes( StandardCharsets.UTF_8 );
		assertArrayEquals( data, crypto.decrypt( crypto.encrypt( data, NXToyCryptoType.NPSN, npsn ), NXToyCryptoType.NPSN, npsn ) );
		// The npsn one higher gives a different key, so the decrypted bytes are expected not to
		// equal the original, which contains a two-byte UTF-8 character.
		assertFalse( Arrays.equals( data, crypto.decrypt( crypto.encrypt( data, NXToyCryptoType.NPSN, npsn ), NXToyCryptoType.NPSN, npsn + 1 ) ) );
	}

	@Test
	public void rsaHmacAndSha512GiveKnownAnswers() throws Exception
	{
		// RFC 4231, test case 2
		assertEquals( "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
				NXCrypto.encodeHmacSha256ToHexString( "Jefe", "what do ya want for nothing?" ).toLowerCase() );
		// FIPS 180-2, "abc"
		assertEquals( "ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
				+ "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f",
				NXCrypto.sha512( "abc".getBytes() ) );

		// RSA with PKCS#1 padding is randomized: the answer is checked by decrypting it with the private key.
		KeyPairGenerator generator = KeyPairGenerator.getInstance( "RSA" );
		generator.initialize( 1024 );
		KeyPair pair = generator.generateKeyPair();
		RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();
		// The public key is passed as hex strings, exponent first and modulus second.
		String cipherHex = NXCrypto.encryptWithRSAToHexString( publicKey.getPublicExponent().toString( 16 ),
				publicKey.getModulus().toString( 16 ), "secret-pw" );
		Cipher cipher = Cipher.getInstance( "RSA/ECB/PKCS1Padding" );
		cipher.init( Cipher.DECRYPT_MODE, pair.getPrivate() );
		// HexStringToBytes undoes the hex encoding of the output before the private key decrypts
		// it.
		assertEquals( "secret-pw", new String( cipher.doFinal( NXByteUtil.HexStringToBytes( cipherHex ) ) ) );
	}

	@Test
	public void replaceSwapsThePasswordPlaceholderAndJsonKeepsJsonObjects() throws Exception
	{
		// As the sign-in request does: the escaped password goes where "PASSWORD" stands.
		byte[] json = NXJsonUtil.toJsonString( Collections.singletonMap( "passwd", "PASSWORD" ) ).getBytes();
		// The true flag is expected to escape markup characters: < becomes &lt; and the double
		// quote becomes &quot;, as the expected string below shows.
		byte[] password = NXByteUtil.toBytes( "p<w\"1".toCharArray(), true );
		// Because the quote is escaped, the bytes put in place of PASSWORD cannot close the JSON
		// string early.
		assertEquals( "{\"passwd\":\"p&lt;w&quot;1\"}", new String( NXByteUtil.replace( json, "PASSWORD".getBytes(), password ) ) );

		// A nested JSON object fills a JSONObject field, and toJsonString writes it back as an
		// object rather than as a quoted string.
		Holder holder = NXJsonUtil.fromObject( "{\"data\":{\"k\":[1,2]}}", Holder.class );
		assertEquals( 2, holder.data.getJSONArray( "k" ).getInt( 1 ) );
		assertEquals( 2, new JSONObject( NXJsonUtil.toJsonString( holder ) ).getJSONObject( "data" ).getJSONArray( "k" ).getInt( 1 ) );
		// A top-level JSON array gives null instead of an object.
		assertNull( NXJsonUtil.fromJsonString( "[1]" ) );
	}

	/**
	 * Reference AES in ECB mode with PKCS5 padding, using the JDK only; the 16-byte key selects
	 * AES-128.
	 */
	private static byte[] aes( int mode, byte[] key, byte[] data ) throws Exception
	{
		Cipher cipher = Cipher.getInstance( "AES/ECB/PKCS5Padding" );
		cipher.init( mode, new SecretKeySpec( key, "AES" ) );
		return cipher.doFinal( data );
	}

	/**
	 * Target type for fromObject; its package-private field is read directly by the test.
	 */
	static class Holder
	{
		JSONObject data;
	}
}
