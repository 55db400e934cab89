/*
 * Exercises XMLSigner as a library against the token configured under SIGNER_HOME. One test signs
 * an invoice enveloped and checks that the same holder signing it again is refused with
 * SIGNATURE_ALREADY_USED. In the same test, a document signed by another holder gains a second
 * signature. Another test checks where the signature lands for the enveloping and detached types.
 * The last reads the token's signer name and rewrites tokenLibraryLin in signer.properties to see
 * which library is picked.
 */
package py.gov.aduana.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import py.gov.aduana.signer.exception.SignerError;
import py.gov.aduana.signer.exception.SignerException;
import py.gov.aduana.signer.utils.SignerUtils;

/**
 * XMLSigner as a library: signing bytes once per holder, and the token's signer.
 */
public class XMLSignerTest
{
	private static final String FACTURA = "<factura><numero>001-001-0000123</numero></factura>";

	@BeforeAll
	public static void answerPin()
	{
		AgentSupport.answerPinDialogs();
	}

	@Test
	public void signsOncePerHolder() throws Exception
	{
		XMLSigner signer = new XMLSigner();
		String signed = signer.sign( "xmlEnveloped", FACTURA.getBytes( StandardCharsets.UTF_8 ) );
		// (?s) lets .* cross newlines; the pattern requires ds:Signature to come after numero, as
		// the last content inside factura.
		assertTrue( signed.matches( "(?s).*<factura><numero>001-001-0000123</numero><ds:Signature .*</factura>" ), signed );
		Path file = Files.createTempFile( "factura", ".xml" );
		Files.write( file, signed.getBytes( StandardCharsets.UTF_8 ) );
		AgentSupport.assertSignedXml( file, "factura" );

		SignerException again = assertThrows( SignerException.class,
				() -> signer.sign( "xmlEnveloped", signed.getBytes( StandardCharsets.UTF_8 ) ) );
		assertEquals( SignerError.SIGNATURE_ALREADY_USED.getId(), again.getCode() );

		String byOther = SignerUtils.convertDocumentToString( AgentSupport.signedByOtherHolder( FACTURA ) );
		String countersigned = signer.sign( "xmlEnveloped", byOther.getBytes( StandardCharsets.UTF_8 ) );
		// Splitting on the opening tag gives one piece more than there are signatures: two
		// signatures give three pieces, and 3 - 1 = 2.
		assertEquals( 2, countersigned.split( "<ds:Signature " ).length - 1 );
	}

	@Test
	public void signsEnvelopingAndDetachedAsNamed() throws Exception
	{
		XMLSigner signer = XMLSigner.getInstance();
		String enveloping = signer.sign( "xmlEnveloping", FACTURA.getBytes( StandardCharsets.UTF_8 ) );
		assertTrue( enveloping.matches( "(?s)<\\?xml[^>]*><ds:Signature .*<ds:Object[^>]*><factura>.*" ), enveloping );
		// The detached signature wraps the document in the configured rootNode.
		String detached = signer.sign( "xmlDetached", FACTURA.getBytes( StandardCharsets.UTF_8 ) );
		assertTrue( detached.matches( "(?s)<\\?xml[^>]*><documento><factura Id=\"factura\">.*</factura><ds:Signature .*" ),
				detached );
	}

	@Test
	public void tokenSignerFromOneLibraryOrSeveral() throws Exception
	{
		String library = SignerUtils.getLibraryPath();
		assertEquals( "JUAN PEREZ", XMLSigner.getSignerName( library ) );
		// A library path that does not exist gives an empty name rather than an exception.
		assertEquals( "", XMLSigner.getSignerName( "/no/existe/libtoken.so" ) );
		assertNotNull( XMLSigner.getSigner( "factura.xml" ) );

		// SIGNER_HOME must be set in the environment, or Paths.get fails on the null value.
		Path settings = Paths.get( System.getenv( "SIGNER_HOME" ), "signer.properties" );
		String original = new String( Files.readAllBytes( settings ), StandardCharsets.ISO_8859_1 );
		try
		{
			// The original content is kept and a tokenLibraryLin line is appended listing a
			// nonexistent library and the real one, separated by a semicolon. getCurrentLibrary
			// must then report the real one as chosen.
			Files.write( settings, ( original + "\ntokenLibraryLin=/no/existe/libtoken.so;" + library + "\n" )
					.getBytes( StandardCharsets.ISO_8859_1 ) );
			assertNotNull( XMLSigner.getSigner( "factura.xml" ) );
			assertEquals( library, SignerUtils.getCurrentLibrary() );

			// With only the nonexistent library listed, a fresh XMLSigner cannot open a keystore
			// and signing fails with WRONG_KEYSTORE.
			Files.write( settings, ( original + "\ntokenLibraryLin=/no/existe/libtoken.so\n" ).getBytes( StandardCharsets.ISO_8859_1 ) );
			SignerException noToken = assertThrows( SignerException.class,
					() -> new XMLSigner().sign( "xmlEnveloped", FACTURA.getBytes( StandardCharsets.UTF_8 ) ) );
			assertEquals( SignerError.WRONG_KEYSTORE.getId(), noToken.getCode() );
		}
		finally
		{
			// The original settings go back even when an assertion fails, so later tests see the
			// real token library; ISO_8859_1 maps each byte to one char, so the round trip is
			// exact.
			Files.write( settings, original.getBytes( StandardCharsets.ISO_8859_1 ) );
		}
	}
}
