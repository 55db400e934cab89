package py.gov.aduana.signer;

import java.io.IOException;
import java.security.AccessControlException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import py.gov.aduana.signer.exception.SignerError;
import py.gov.aduana.signer.exception.SignerException;
import py.gov.aduana.signer.model.Signer;
import py.gov.aduana.signer.provider.DirectPasswordProvider;
import py.gov.aduana.signer.utils.SignerUtils;
import py.gov.aduana.signer.xml.XMLProcessor;
import py.gov.aduana.signer.xml.XMLType;
import py.gov.aduana.signer.xml.validator.XMLDocumentSignersValidator;
import py.gov.aduana.signer.xml.validator.XMLDocumentTagsValidator;

import xades4j.XAdES4jException;
import xades4j.algorithms.EnvelopedSignatureTransform;
import xades4j.production.BasicSignatureOptions;
import xades4j.production.DataObjectReference;
import xades4j.production.EnvelopedXmlObject;
import xades4j.production.SignedDataObjects;
import xades4j.production.XadesBesSigningProfile;
import xades4j.production.XadesSignatureResult;
import xades4j.production.XadesSigner;
import xades4j.production.XadesSigningProfile;
import xades4j.properties.DataObjectDesc;
import xades4j.providers.KeyingDataProvider;
import xades4j.providers.SigningCertChainException;
import xades4j.providers.impl.KeyStoreKeyingDataProvider;
import xades4j.providers.impl.PKCS11KeyStoreKeyingDataProvider;
import xades4j.utils.DOMHelper;
import xades4j.utils.XadesProfileResolutionException;
import xades4j.verification.UnexpectedJCAException;

/**
 * Clase para realizar las firmas XML.
 * 
 *
 */
public class XMLSigner {

	/**
	 * La instancia del xml signer
	 */
	private static XMLSigner xmlSigner;

	/**
	 * Representa el tipo de firma xml enveloping
	 */
	private static final String XML_ENVELOPING = "xmlEnveloping";
	/**
	 * Representa el tipo de firma xml enveloped
	 */
	private static final String XML_ENVELOPED = "xmlEnveloped";
	/**
	 * Representa el tipo de firma xml detached
	 */
	private static final String XML_DETACHED = "xmlDetached";

	/**
	 * Devuelve una instancia del firmador de documentos xml
	 * 
	 * @return la instancia del firmador de documentos xml
	 */
	public static XMLSigner getInstance() {
		if (xmlSigner == null) {
			xmlSigner = new XMLSigner();
		}
		return xmlSigner;
	}

	/**
	 * Obtiene el nombre del firmante del token conectado.
	 * 
	 * @return El nombre del firmante
	 * @throws SignerException
	 */
	public static String getSignerName(String libraryPath) throws SignerException {
		// Returns an empty string when the token gives no keying provider, the chain cannot be
		// read or no CN part is found. Chain errors are swallowed. Only the signing certificate,
		// first in the chain, is read; when several of its parts contain CN=, the last one found
		// wins.
		String signerName = "";
		try {
			KeyingDataProvider keyingProvider = getKeyingDataProvider(libraryPath);
			if (null == keyingProvider) {
				return signerName;
			}
			List<X509Certificate> certificates = keyingProvider.getSigningCertificateChain();
			final String COMMON_NAME = "CN=";
			for (X509Certificate certificate : certificates.subList(0, 1)) {
				String subjectDN = certificate.getSubjectDN().toString();
				String[] subjectDNList = subjectDN.split(",");
				String content = "";
				for (int j = 0; j < subjectDNList.length; j++) {
					int existCN = subjectDNList[j].indexOf(COMMON_NAME);
					if (existCN != -1) {
						content = subjectDNList[j].replace(COMMON_NAME, "");
						signerName = content.trim();
					}
				}

			}
		} catch (SigningCertChainException | UnexpectedJCAException e) {
		}
		return signerName;
	}

	/**
	 * Obtiene el xades signer contra el cual se realizara la firma.
	 * 
	 * @param xmlFilePath el nombre con la ruta absoluta del archivo
	 * @return el xades signer
	 * @throws SignerException
	 * @throws XadesProfileResolutionException
	 */
	public static XadesSigner getSigner(String xmlFilePath) throws SignerException, XadesProfileResolutionException {
		String fullLibraryPath = SignerUtils.getLibraryPath();
		// A single library or "libA;libB": each library is tried in order and the first that
		// yields a provider is used.
		KeyingDataProvider keyingProvider = null;
		if (!fullLibraryPath.isEmpty()) {
			String[] libraryPaths = fullLibraryPath.split(";");
			for (int i = 0; i < libraryPaths.length; i++) {
				String libraryPath = libraryPaths[i];
				keyingProvider = getKeyingDataProvider(libraryPath);
				/**
				 * Si encontramos el certificado correspondiente entonces se rompe la iteración
				 */
				if (null != keyingProvider) {
					break;
				}
			}
		}

		// Null means no library produced a provider; callers must check for it.
		if (null != keyingProvider) {
			XadesSigningProfile profile = new XadesBesSigningProfile(keyingProvider);
			return profile.newSigner();
		}

		return null;
	}

	/**
	 * Obtiene el KeyingDataProvider necesario para firmar.
	 * 
	 * @return El KeyingProvider de acuerdo a los parametros de configuracion de la
	 *         app
	 * @throws SignerException si no pudo inicializar correctamente porque la
	 *                         contraseña no corresponde o el token no esta
	 *                         conectado.
	 */
	private static KeyingDataProvider getKeyingDataProvider(String fullLibraryPath) throws SignerException {

		KeyingDataProvider keyingProvider = null;
		String providerName = "SmartCard";
		String password = "";
		String libraryPath = "";
		/**
		 * Si hay algún provider ya registrado entonces lo removemos de memoria
		 */
		Provider currentProvider = SignerUtils.getCurrentProvider();
		if (null != currentProvider) {
			Security.removeProvider(currentProvider.getName());
		}

		// The password and library path are only taken from SignerUtils once the token keystore
		// opened. Otherwise the password stays empty and no PKCS#11 provider is built.
		KeyStore keyStore = SignerUtils.getKeyStoreFromToken(fullLibraryPath);
		if (null != keyStore) {
			password = SignerUtils.getTokenPassword();
			libraryPath = SignerUtils.getCurrentLibrary();
		}

		// With a null or empty password the method returns null instead of throwing.
		if (null != password && !password.isEmpty()) {
			try {
				keyingProvider = new PKCS11KeyStoreKeyingDataProvider(libraryPath, providerName,
						new KeyStoreKeyingDataProvider.SigningCertSelector() {
							@Override
							public X509Certificate selectCertificate(List<X509Certificate> list) {
								// The first certificate offered by the keystore is the signing
								// certificate; any others are ignored.
								return list.get(0); // Selecting the first.
							}
						}, new DirectPasswordProvider(password), null, true);

				// An empty chain surfaces as an unchecked IllegalArgumentException, not as a
				// SignerException.
				if (keyingProvider.getSigningCertificateChain().isEmpty()) {
					throw new IllegalArgumentException("Cannot initialize keystore");
				}
			} catch (KeyStoreException ex) {
				Security.removeProvider(providerName);
				throw new SignerException(SignerError.SECURITY_ERROR, 0d);
			} catch (SigningCertChainException ex) {
				Security.removeProvider(providerName);
				throw new SignerException(SignerError.SECURITY_ERROR, 0d);
			} catch (UnexpectedJCAException ex) {
				Security.removeProvider(providerName);
				throw new SignerException(SignerError.SECURITY_ERROR, 0d);
			}
		}
		return keyingProvider;
	}

	/**
	 * Metodo para firmar el xml
	 * 
	 * @param signatureType       el tipo de firma (Enveloped, enveloping o detached)
	 * @param xmlDocument         el contenido del xml como un string
	 * @param detachedRootTagName el nombre de la raiz del xml a firmar
	 * @return el xml firmado en string
	 * @throws SignerException
	 */
	public String sign(String signatureType, String xmlDocument, String detachedRootTagName) throws SignerException {
		// Error mapping: AccessControlException becomes NOT_SIGNED_XML. XAdES errors and any other
		// exception become SECURITY_ERROR, and only that last case is logged. SignerException
		// passes through.
		try {
			String libraryPath = SignerUtils.getLibraryPath();
			KeyingDataProvider keyingDataProvider = getKeyingDataProvider(libraryPath);
			XadesSigningProfile xadesSigningProfile = new XadesBesSigningProfile(keyingDataProvider);
			BasicSignatureOptions options = new BasicSignatureOptions();
			// The KeyInfo element is also covered by a signature reference.
			options.signKeyInfo(true);
			xadesSigningProfile.withBasicSignatureOptions(options);
			XadesSigner signer = xadesSigningProfile.newSigner();
			XMLProcessor xmlProcessor = new XMLProcessor(xmlDocument, XMLType.XML_TEXT);
			Document document = xmlProcessor.getDocument();
			// Adjacent text nodes are merged before signing, so the digest covers the normalized
			// tree.
			document.normalize();
			/** Proceso de firma dependiendo del tipo **/
			XadesSignatureResult result = signXML(signer, document, detachedRootTagName, signatureType);
			xmlProcessor.setDocument(result.getSignature().getDocument());
			return xmlProcessor.documentToString();
		} catch (AccessControlException ex) {
			throw new SignerException(SignerError.NOT_SIGNED_XML, 0d);
		} catch (XAdES4jException ex) {
			throw new SignerException(SignerError.SECURITY_ERROR, 0d);
		} catch (SignerException ex) {
			throw ex;
		} catch (Exception ex) {
			Logger.getLogger(XMLSigner.class.getName()).log(Level.SEVERE, null, ex);
			throw new SignerException(SignerError.SECURITY_ERROR, 0d);
		}
	}

	/**
	 * type must equal one of the three constants exactly, case included. Any other value returns
	 * null; sign() then hits a NullPointerException that ends as SECURITY_ERROR.
	 */
	public XadesSignatureResult signXML(XadesSigner signer, Document document, String rootNode, String type)
			throws XAdES4jException, ParserConfigurationException, IOException {
		if (type.equals(XML_ENVELOPED)) {
			return signXAdesEnveloped(signer, document);
		} else if (type.equals(XML_ENVELOPING)) {
			return signXAdesEnveloping(signer, document);
		} else if (type.equals(XML_DETACHED)) {
			return signXAdESInternallyDetached(signer, document, rootNode);
		}
		return null;
	}

	public XadesSignatureResult signXAdesEnveloped(XadesSigner signer, Document document) throws XAdES4jException {
		// The empty URI references the whole document. The enveloped transform keeps the signature
		// out of its own digest, and the signature is placed under the root element.
		DataObjectDesc dataObjectDesc = new DataObjectReference("").withTransform(new EnvelopedSignatureTransform());

		SignedDataObjects so = new SignedDataObjects(dataObjectDesc);

		return signer.sign(so, document.getDocumentElement());
	}

	public XadesSignatureResult signXAdesEnveloping(XadesSigner signer, Document document) throws XAdES4jException {
		// The root element is embedded as an object inside the signature.
		DataObjectDesc dataObjectDesc = new EnvelopedXmlObject(document.getDocumentElement(), "text/plain",
				"http://www.w3.org/2000/09/xmldsig#");
		SignedDataObjects dataObjs = new SignedDataObjects(dataObjectDesc);

		return signer.sign(dataObjs, document);
	}

	public XadesSignatureResult signXAdESInternallyDetached(XadesSigner signer, Document document, String rootNode)
			throws XAdES4jException, ParserConfigurationException, IOException {
		final Element element;
		// Si la raiz del xml ya realmente es igual al root node entonces firma con el
		// element de document original, sino se crea una firma incluyendo la raiz que
		// falte

		Element firstChildElement;
		String tagNameId = null;
		// rootNode is searched anywhere in the tree, not just at the root. When absent, <A
		// id=..>…</A> becomes <R><A Id="A">…</A></R> for rootNode "R", and the reference "#A"
		// targets the moved element.
		if (document.getElementsByTagName(rootNode).getLength() == 0) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Node oldRoot = document.getDocumentElement();
			Document newDocument = builder.newDocument();
			Element newRoot = newDocument.createElement(rootNode);

			newDocument.appendChild(newRoot);
			newRoot.appendChild(newDocument.importNode(oldRoot, true));
			element = newRoot;
			document = newDocument;
			firstChildElement = DOMHelper.getFirstChildElement(document.getFirstChild());
			firstChildElement.removeAttribute("id");
			DOMHelper.setIdAsXmlId(firstChildElement, firstChildElement.getTagName());
			DOMHelper.useIdAsXmlId(firstChildElement);
			tagNameId = firstChildElement.getTagName();
		} else {
			// The reference "#" + tag name only resolves if this first child already carries an Id
			// attribute equal to its own tag name.
			firstChildElement = DOMHelper.getFirstChildElement(document.getFirstChild());
			DOMHelper.useIdAsXmlId(firstChildElement);
			tagNameId = firstChildElement.getTagName();
			element = document.getDocumentElement();
		}

		SignedDataObjects objs = new SignedDataObjects(
				new DataObjectReference("#" + tagNameId).withTransform(new EnvelopedSignatureTransform()));

		return signer.sign(objs, element);

	}

	public String sign(String signatureType, byte[] document) throws ParserConfigurationException, SAXException,
			IOException, SignerException, XAdES4jException {
		String libraryPath = SignerUtils.getLibraryPath();
		KeyingDataProvider keyingDataProvider = getKeyingDataProvider(libraryPath);
		if (null == keyingDataProvider) {
			throw new SignerException(SignerError.WRONG_KEYSTORE, 0d);
		}
		XadesSigningProfile xadesSigningProfile = new XadesBesSigningProfile(keyingDataProvider);
		BasicSignatureOptions basicSignatureOptions = new BasicSignatureOptions();
		// The signing public key is added to KeyInfo.
		basicSignatureOptions.includePublicKey(true);
		Document documentXml = SignerUtils.getDocumentFromByteArray(document);
		xadesSigningProfile.withBasicSignatureOptions(basicSignatureOptions);
		String rootNode = null;
		boolean mustSign = false;
		String signatureTag[] = { "ds:Signature" };
		XMLDocumentTagsValidator tagsValidator = new XMLDocumentTagsValidator(documentXml, signatureTag);
		// When the signers validator reports an error or lists no signers, mustSign stays false
		// and SIGNATURE_ALREADY_USED is thrown.
		if (SignerError.NO_ERROR.equals(tagsValidator.isValid())) {
			XMLDocumentSignersValidator validator = new XMLDocumentSignersValidator(documentXml);
			SignerError isValid = validator.isValid();
			if (SignerError.NO_ERROR.equals(isValid)) {
				Signer[] signers = validator.getSigners();
				final String TYPE_DOCUMENT_HINT = "SERIALNUMBER=";
				for (int i = 0; i < signers.length; i++) {
					String certDocumentType = "";
					String certDocumentNumber = "";
					String documentType = signers[i].getDocumentType();
					String documentNumber = signers[i].getDocumentNumber();
					/**
					 * extraemos los datos del certificado actual a fin de comparar con los que se
					 * envian en el documento.
					 */
					List<X509Certificate> certificates = keyingDataProvider.getSigningCertificateChain();
					for (X509Certificate certificate : certificates) {
						String subjectDN = certificate.getSubjectDN().toString();
						String[] subjectDNList = subjectDN.split(",");
						for (int j = 0; j < subjectDNList.length; j++) {
							// Example: "SERIALNUMBER=ABC 123" gives type "ABC" and number "123".
							// "ABC123" is split at the first digit with the same result. With no
							// digit at all, the whole content is the type and the number is empty.
							int existSerialNumber = subjectDNList[j].indexOf(TYPE_DOCUMENT_HINT);
							if (existSerialNumber != -1) {
								String content = subjectDNList[j].replace(TYPE_DOCUMENT_HINT, "").trim();
								int existSpace = content.indexOf(" ");
								if (existSpace != -1) {
									certDocumentType = content.substring(0, existSpace).trim();
									certDocumentNumber = content.substring(existSpace + 1).trim();
								} else {
									int documentNumberPosition = getFirstDigit(content);
									if (documentNumberPosition == -1) {
										documentNumberPosition = content.length();
									}
									certDocumentType = content.substring(0, documentNumberPosition);
									certDocumentNumber = content.substring(documentNumberPosition);
								}
								// This break only leaves the loop over DN parts. A later
								// certificate in the chain that also has SERIALNUMBER overwrites
								// both values.
								break;
							}
						}
					}
					// Comparison is exact and case sensitive; a null type or number from the
					// document never matches. One signer of this holder is enough to stop.
					if (certDocumentType.equals(documentType) && certDocumentNumber.equals(documentNumber)) {
						mustSign = false;
						break;
					} else {
						mustSign = true;
					}
				}
			}
		} else {
			mustSign = true;
		}
		if (mustSign) {
			// The configured rootNode is only used by the detached branch.
			rootNode = SignerUtils.getDefaultValue("rootNode");
			XadesSigner signer = xadesSigningProfile.newSigner();
			XadesSignatureResult result = sign(signer, documentXml, signatureType, rootNode);
			return SignerUtils.convertDocumentToString(result.getSignature().getDocument());
		} else {
			throw new SignerException(SignerError.SIGNATURE_ALREADY_USED, 0d);
		}

	}

	private int getFirstDigit(String content) {
		int position = -1;
		char[] characters = content.toCharArray();
		for (int i = 0; i < characters.length; i++) {
			final char currentCharacter = characters[i];
			// Only ASCII digits count. Returns -1 when there is none.
			boolean isDigit = (currentCharacter >= '0' && currentCharacter <= '9');
			if (isDigit) {
				position = i;
				break;
			}
		}
		return position;
	}

	/**
	 * Unknown types return null, which makes the caller's result.getSignature() throw a
	 * NullPointerException that sign() does not catch.
	 */
	private XadesSignatureResult sign(XadesSigner signer, Document document, String signatureType, String rootNode)
			throws XAdES4jException, ParserConfigurationException {
		if (signatureType.equals(XML_ENVELOPING)) {
			DataObjectDesc dataObjectDesc = new EnvelopedXmlObject(document.getDocumentElement(), "text/plain",
					"http://www.w3.org/2000/09/xmldsig#");
			SignedDataObjects dataObjs = new SignedDataObjects(dataObjectDesc);

			return signer.sign(dataObjs, document);
		} else if (signatureType.equals(XML_ENVELOPED)) {

			DataObjectDesc dataObjectDesc = new DataObjectReference("").withTransform(new EnvelopedSignatureTransform());

			SignedDataObjects signedDataObjects = new SignedDataObjects(dataObjectDesc);
			return signer.sign(signedDataObjects, document.getDocumentElement());

		} else if (signatureType.equals(XML_DETACHED)) {
			// Same wrapping and Id rules as signXAdESInternallyDetached; changes to one should be
			// made to both.
			final Element element;
			// Si la raiz del xml ya realmente es igual al root node entonces firma con el
			// element de document original, sino se crea una firma incluyendo la raiz que
			// falte

			Element firstChildElement;
			String tagNameId = null;
			if (document.getElementsByTagName(rootNode).getLength() == 0) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Node oldRoot = document.getDocumentElement();
				Document newDocument = builder.newDocument();
				Element newRoot = newDocument.createElement(rootNode);

				newDocument.appendChild(newRoot);
				newRoot.appendChild(newDocument.importNode(oldRoot, true));
				element = newRoot;
				document = newDocument;
				firstChildElement = DOMHelper.getFirstChildElement(document.getFirstChild());
				firstChildElement.removeAttribute("id");
				DOMHelper.setIdAsXmlId(firstChildElement, firstChildElement.getTagName());
				DOMHelper.useIdAsXmlId(firstChildElement);
				tagNameId = firstChildElement.getTagName();
			} else {
				firstChildElement = DOMHelper.getFirstChildElement(document.getFirstChild());
				DOMHelper.useIdAsXmlId(firstChildElement);
				tagNameId = firstChildElement.getTagName();
				element = document.getDocumentElement();
			}

			SignedDataObjects signedDataObjects = new SignedDataObjects(
					new DataObjectReference("#" + tagNameId).withTransform(new EnvelopedSignatureTransform()));
			return signer.sign(signedDataObjects, element);

		}
		return null;
	}
}
