package py.gov.aduana.signer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import py.gov.aduana.signer.exception.SignerError;
import py.gov.aduana.signer.exception.SignerException;
import py.gov.aduana.signer.model.Signer;
import py.gov.aduana.signer.service.SigningService;
import py.gov.aduana.signer.utils.SignerUtils;

/**
 * Entry point for PDF signing. Signing always goes through a new SigningService per call.
 * getSigner() reads the signer identity from the token's first certificate.
 */
public class PDFSigner {

	private static final Logger logger = LoggerFactory.getLogger(PDFSigner.class);

	/**
	 * Firma un archivo utilizando los parametros configurables x,y,width,height
	 * 
	 * @param fileName nombre con el path del archivo a firmar
	 * @param x        posicion x en donde ira la firma visible
	 * @param y        posicion y donde ira la firma visible
	 * @param width    ancho de la firma visible
	 * @param height   alto de la firma visible
	 * @return un array de bytes
	 * @throws SignerException
	 */
	public byte[] sign(String fileName, Integer x, Integer y, Integer width, Integer height) throws SignerException {
		Path pdfPath = Paths.get(fileName);
		try {
			logger.info("DATOS WDTV FIRMA x {} y {} width {} height {}", x, y, width, height);
			byte[] pdfToSign = Files.readAllBytes(pdfPath);
			SigningService service = new SigningService();
			return service.signPdf(pdfToSign, x, y, width, height);
		} catch (IOException e) {
			// Any IOException, including a missing or unreadable file, is reported as
			// KEYSTORE_EXCEPTION. The random index is logged and carried in the exception, so a
			// reported error can be matched to its log line.
			Double index = SignerUtils.getRandomNumber();
			logger.error(index + "-" + e.getMessage());
			throw new SignerException(SignerError.KEYSTORE_EXCEPTION, index);
		} catch (SignerException e) {
			// The original exception is rethrown unchanged after logging it under a fresh index.
			Double index = SignerUtils.getRandomNumber();
			logger.error(index + "-" + e.getMessage());
			throw e;
		}
	}

	/**
	 * Firma un array de bytes utilizando los parametros configurables
	 * x,y,width,height
	 * 
	 * @param pdfBase64 array de bytes que contienen la información del pdf a firmar
	 * @param x         posicion x donde iría la firma visible
	 * @param y         posicion y donde iría la firma visible
	 * @param width     ancho de la firma visible
	 * @param height    alto de la firma visible
	 * @return un array de bytes
	 * @throws FileNotFoundException
	 * @throws SignerException
	 */
	public byte[] sign(byte[] pdfBase64, String message, Integer width, Integer height, Integer padding, Integer x,
			Integer y) throws FileNotFoundException, SignerException {
		// Parameter order differs from the file overload: here x and y come last, after padding.
		logger.info("DATOS WDTV FIRMA x {} y {} width {} height {}", x, y, width, height);
		SigningService service = new SigningService();
		return service.signPdf(pdfBase64, x, y, width, height);
	}

	/**
	 * Obtiene datos del certificado a fin de firmar por ejemplo nombre del firmante,
	 * nombre de la organizacion,etc.
	 * 
	 * 
	 * @return un objeto signer con los valores del certificado.
	 */
	public Signer getSigner() throws SignerException {

		Signer signer = new Signer();
		String libraryPath = "";

		// Only the value WIN, in any case, selects the Windows library; every other value,
		// including an empty one, selects the Linux library.
		String os = SignerUtils.getDefaultValue("os");
		if (os.equalsIgnoreCase("WIN")) {
			libraryPath = SignerUtils.getDefaultValue("tokenLibraryWin");
		} else {
			libraryPath = SignerUtils.getDefaultValue("tokenLibraryLin");
		}
		KeyStore keyStore;
		try {
			keyStore = SignerUtils.getKeyStoreFromToken(libraryPath);
			if (null == keyStore || !keyStore.aliases().hasMoreElements()) {
				throw new SignerException(SignerError.WRONG_KEYSTORE);
			} else {
				// Only the first alias is read, so on a token with several entries the certificate
				// comes from whichever alias the enumeration lists first.
				String alias = keyStore.aliases().nextElement();
				/**
				 * 
				 * Se recupera el certificado
				 */
				X509Certificate x509Certificate = (X509Certificate) keyStore.getCertificate(alias);
				Map<String, String> complementaryData = SignerUtils.getComplementaryData(x509Certificate);
				String signerDataStr = x509Certificate.getSubjectDN().getName();
				// Keys are subject DN attribute names; an attribute absent from the certificate
				// leaves the matching Signer field null.
				Map<String, String> signerData = SignerUtils.getSignerData(signerDataStr);
				signer.setGivenName(signerData.get("GIVENNAME"));
				signer.setSurname(signerData.get("SURNAME"));
				signer.setCountry(signerData.get("C"));
				signer.setOrganization(signerData.get("O"));
				signer.setOrganizationalUnit(signerData.get("OU"));
				signer.setDocumentNumber(signerData.get("SERIALNUMBER"));
				signer.setSanOrganization(complementaryData.get("SAN_ORGANIZATION"));
				signer.setSanOrganizationalUnit(complementaryData.get("SAN_ORGANIZATION_UNIT"));
				signer.setSanSerialNumber(complementaryData.get("SAN_DOCUMENT_NUMBER"));
				signer.setSanPosition(complementaryData.get("SAN_POSITION"));
				return signer;
			}
		} catch (SignerException e) {
			// A SignerException without a code is replaced, so what leaves this method carries
			// WRONG_KEYSTORE or the original code.
			if (null == e.getCode()) {
				throw new SignerException(SignerError.WRONG_KEYSTORE);
			}
			throw e;
		} catch (KeyStoreException e) {
			throw new SignerException(SignerError.WRONG_KEYSTORE);
		}

	}
}
