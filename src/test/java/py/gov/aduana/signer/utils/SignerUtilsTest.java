package py.gov.aduana.signer.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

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
		X500Name subject = new X500Name( "CN=JUAN PEREZ, C=PY" );
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder( subject, BigInteger.ONE, new Date(),
				new Date( System.currentTimeMillis() + 86400000L ), subject, keys.getPublic() );
		builder.addExtension( Extension.subjectAlternativeName, false, new GeneralNames( new GeneralName[] {
				new GeneralName( GeneralName.rfc822Name, "juan@example.com" ),
				new GeneralName( new X500Name( "O=ADUANA, OU=SISTEMAS, SERIALNUMBER=RUC 80000000-1, T=JEFE\\, DE AREA" ) ) } ) );
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
				builder.build( new JcaContentSignerBuilder( "SHA256withRSA" ).build( keys.getPrivate() ) ) );

		Map<String, String> data = SignerUtils.getComplementaryData( certificate );
		assertEquals( "ADUANA", data.get( "SAN_ORGANIZATION" ) );
		assertEquals( "SISTEMAS", data.get( "SAN_ORGANIZATION_UNIT" ) );
		assertEquals( "RUC 80000000-1", data.get( "SAN_DOCUMENT_NUMBER" ) );
		assertEquals( "JEFE, DE AREA", data.get( "SAN_POSITION" ) );

		X509Certificate withoutSan = new JcaX509CertificateConverter().getCertificate( new JcaX509v3CertificateBuilder(
				subject, BigInteger.TEN, new Date(), new Date(), subject, keys.getPublic() )
						.build( new JcaContentSignerBuilder( "SHA256withRSA" ).build( keys.getPrivate() ) ) );
		assertTrue( SignerUtils.getComplementaryData( withoutSan ).isEmpty() );
	}
}
