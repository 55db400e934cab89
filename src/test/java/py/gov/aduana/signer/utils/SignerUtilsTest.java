/*
 * Tests SignerUtils' two readers of signer data. getSignerData splits a subject DN into a map
 * keyed by attribute name, and a quoted CN containing a comma comes back whole without its quotes.
 * getComplementaryData reads the directoryName entry of a certificate's subjectAltName into SAN_
 * keys. It gives an empty map for a certificate without that entry.
 */
package py.gov.aduana.signer.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.junit.jupiter.api.Test;

import py.gov.aduana.signer.AgentSupport;

/**
 * Reading the signer's data from a subject DN and from the subjectAltName directoryName.
 */
public class SignerUtilsTest
{
	@Test
	public void signerDataOfASubjectDn()
	{
		Map<String, String> data = SignerUtils.getSignerData(
				"SERIALNUMBER=CI1234567, SURNAME=PEREZ, GIVENNAME=JUAN, CN=\"PEREZ, JUAN\", OU=FIRMA F2, O=PERSONA FISICA, C=PY" );
		assertEquals( "CI1234567", data.get( "SERIALNUMBER" ) );
		assertEquals( "PEREZ", data.get( "SURNAME" ) );
		assertEquals( "JUAN", data.get( "GIVENNAME" ) );
		assertEquals( "PEREZ, JUAN", data.get( "CN" ) );
		assertEquals( "FIRMA F2", data.get( "OU" ) );
		assertEquals( "PERSONA FISICA", data.get( "O" ) );
		assertEquals( "PY", data.get( "C" ) );
	}

	@Test
	public void complementaryDataOfTheSubjectAltNameDirectoryName() throws Exception
	{
		KeyPair keys = KeyPairGenerator.getInstance( "RSA" ).generateKeyPair();
		X509Certificate certificate = AgentSupport.selfSigned( keys, new GeneralName( GeneralName.rfc822Name, "juan@example.com" ),
				new GeneralName( new X500Name( "O=ADUANA, OU=SISTEMAS, SERIALNUMBER=RUC 80000000-1, T=JEFE\\, DE AREA" ) ) );

		Map<String, String> data = SignerUtils.getComplementaryData( certificate );
		assertEquals( "ADUANA", data.get( "SAN_ORGANIZATION" ) );
		assertEquals( "SISTEMAS", data.get( "SAN_ORGANIZATION_UNIT" ) );
		assertEquals( "RUC 80000000-1", data.get( "SAN_DOCUMENT_NUMBER" ) );
		assertEquals( "JEFE, DE AREA", data.get( "SAN_POSITION" ) );

		// selfSigned with no extra names yields a certificate with no directoryName to read, so
		// the map is empty rather than null.
		assertTrue( SignerUtils.getComplementaryData( AgentSupport.selfSigned( keys ) ).isEmpty() );
	}
}
