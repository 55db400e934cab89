/*
 * Checks what XMLDocumentSignersValidator reads from the certificates in a signed XML: the
 * holder's names and document, the validity dates, and whether the issuing CA is listed in
 * authorities.properties under SIGNER_HOME. It also checks whether revocation was checked and
 * found. Documents come from the token through XMLSigner, or from AgentSupport helpers that sign
 * with other certificates. Two tests rewrite or delete authorities.properties and restore it in
 * finally. A document with no certificates answers DATA_INTEGRITY_ERROR as a value.
 */
package py.gov.aduana.signer.xml.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import py.gov.aduana.signer.AgentSupport;
import py.gov.aduana.signer.XMLSigner;
import py.gov.aduana.signer.exception.SignerError;
import py.gov.aduana.signer.exception.SignerException;
import py.gov.aduana.signer.model.Signer;
import py.gov.aduana.signer.xml.XMLType;

/**
 * The signers of a signed XML: names, dates, approved CA and revocation from its CRL.
 */
public class XMLDocumentSignersValidatorTest
{
	private static final byte[] FACTURA = "<factura><numero>1</numero></factura>".getBytes( StandardCharsets.UTF_8 );

	@BeforeAll
	public static void answerPin()
	{
		AgentSupport.answerPinDialogs();
	}

	@Test
	public void readsTheSignerOfADocumentSignedWithTheToken() throws Exception
	{
		String signed = new XMLSigner().sign( "xmlEnveloped", FACTURA );
		XMLDocumentSignersValidator validator = new XMLDocumentSignersValidator( signed, XMLType.XML_TEXT );
		assertEquals( SignerError.NO_ERROR, validator.isValid() );
		// The document holds the token's chain: the signer's certificate comes first.
		Signer signer = validator.getSigners()[0];
		assertEquals( "JUAN", signer.getGivenName() );
		assertEquals( "PEREZ", signer.getSurname() );
		assertEquals( "PY", signer.getCountry() );
		// Type CI and number 1234567 are read as two values, while GET_SIGNER in
		// SignerListenerTest answers them joined as CI1234567.
		assertEquals( "CI", signer.getDocumentType() );
		assertEquals( "1234567", signer.getDocumentNumber() );
		assertNotNull( signer.getFromDate() );
		assertNotNull( signer.getToDate() );
		assertTrue( signer.getValid() );
		assertEquals( "CA DE PRUEBA", signer.getCaName() );
		// getCaMIC is true for an approved CA; getVerifiedRevoked true with getRevoked false means
		// the revocation check ran and did not find this certificate.
		assertTrue( signer.getCaMIC() );
		assertTrue( signer.getVerifiedRevoked() );
		assertFalse( signer.getRevoked() );
	}

	@Test
	public void aCertificateInTheAuthoritysCrlIsRevoked() throws Exception
	{
		XMLDocumentSignersValidator validator = new XMLDocumentSignersValidator(
				AgentSupport.signedByOtherHolder( "<factura><numero>1</numero></factura>" ) );
		assertEquals( SignerError.NO_ERROR, validator.isValid() );
		assertEquals( "ANA", validator.getSigners()[0].getGivenName() );
		// The other holder's certificate is listed in its authority's CRL, so it reads as revoked,
		// yet isValid still answers NO_ERROR.
		assertTrue( validator.getSigners()[0].getRevoked() );
	}

	@Test
	public void aCertificateWithoutSomeNamesIsRead() throws Exception
	{
		KeyPair keys = KeyPairGenerator.getInstance( "RSA" ).generateKeyPair();
		// The subjectAltName carries just a directoryName with O=ADUANA, which is read back as the
		// SAN organization.
		X509Certificate certificate = AgentSupport.selfSigned( keys, new GeneralName( new X500Name( "O=ADUANA" ) ) );
		XMLDocumentSignersValidator validator = new XMLDocumentSignersValidator(
				AgentSupport.signedBy( "<factura><numero>1</numero></factura>", certificate, keys.getPrivate() ) );
		assertEquals( SignerError.NO_ERROR, validator.isValid() );
		assertEquals( "ADUANA", validator.getSigners()[0].getSanOrganization() );
		// Without a given name in the certificate, the common name stands for it.
		assertEquals( "JUAN PEREZ", validator.getSigners()[0].getGivenName() );
	}

	@Test
	public void aCaThatIsNotApprovedIsNotMic() throws Exception
	{
		// The document is signed before authorities.properties changes, so only the validator sees
		// the altered list.
		String signed = new XMLSigner().sign( "xmlEnveloped", FACTURA );
		Path authorities = Paths.get( System.getenv( "SIGNER_HOME" ), "authorities.properties" );
		byte[] original = Files.readAllBytes( authorities );
		try
		{
			// The single authority's common name is not the token's CA, so that CA is not
			// approved.
			Files.write( authorities, "authoritiesCount=1\nauthorityName[0]=Otra\nauthorityCommonName[0]=OTRA CA\n"
					.getBytes( StandardCharsets.ISO_8859_1 ) );
			XMLDocumentSignersValidator validator = new XMLDocumentSignersValidator( signed, XMLType.XML_TEXT );
			assertEquals( SignerError.NO_ERROR, validator.isValid() );
			assertFalse( validator.getSigners()[0].getCaMIC() );
			// With the CA not approved, revocation stays unknown: getRevoked answers null rather
			// than false.
			assertNull( validator.getSigners()[0].getRevoked() );

			// Without the file, isValid throws PROPERTIES_FILE_NOT_FOUND_EXCEPTION instead of
			// answering an error code.
			Files.delete( authorities );
			SignerException missing = assertThrows( SignerException.class,
					() -> new XMLDocumentSignersValidator( signed, XMLType.XML_TEXT ).isValid() );
			assertEquals( SignerError.PROPERTIES_FILE_NOT_FOUND_EXCEPTION.getId(), missing.getCode() );
		}
		finally
		{
			// The original bytes go back even after a failure, and Files.write recreates the file
			// if it was deleted.
			Files.write( authorities, original );
		}
	}

	@Test
	public void aDocumentWithoutCertificatesIsADataIntegrityError() throws Exception
	{
		XMLDocumentSignersValidator validator = new XMLDocumentSignersValidator( "<factura><numero>1</numero></factura>",
				XMLType.XML_TEXT );
		// An unsigned invoice holds no certificates, and isValid answers the error instead of
		// throwing.
		assertEquals( SignerError.DATA_INTEGRITY_ERROR, validator.isValid() );
	}
}
