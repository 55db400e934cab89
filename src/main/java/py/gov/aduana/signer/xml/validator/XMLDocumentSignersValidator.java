/*
 * Reads the X.509 certificates embedded in a parsed XML document and turns each one into a Signer
 * record. isValid finds the certificate elements through getX509CertificatesList and wraps each
 * element's text in PEM markers before parsing it. It then fills the signer from the subject
 * alternative names, the validity dates, the subject DN and the issuer DN. The issuer's common
 * name is matched against the authorities listed in authorities.properties under SIGNER_HOME, and
 * a match triggers a CRL download that sets the revocation flags. The signers array is only filled
 * by isValid, so getSigners must be called after it.
 */
package py.gov.aduana.signer.xml.validator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.asn1.x509.GeneralName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import py.gov.aduana.signer.exception.SignerError;
import py.gov.aduana.signer.exception.SignerException;
import py.gov.aduana.signer.model.CertificateServiceProvider;
import py.gov.aduana.signer.model.Signer;
import py.gov.aduana.signer.model.SignerAuthority;
import py.gov.aduana.signer.utils.SignerUtils;
import py.gov.aduana.signer.xml.XMLType;

public class XMLDocumentSignersValidator extends XMLDocumentValidator
{
    private static final Logger log = LoggerFactory.getLogger(XMLDocumentSignersValidator.class);
    
	/**
	 * One entry per certificate element, in document order; stays null until isValid runs, and
	 * also stays null when no certificate element is found.
	 */
	private Signer[] signers;

	/**
	 * Constructor del validador.
	 * 
	 * @param document El documento ya procesado a objeto XML.
	 */
	public XMLDocumentSignersValidator(Document document)
	{
		super(document);
	}

	/**
	 * Constructor del validador.
	 * Recibe el documento XML en formato texto, para su posterior procesamiento.
	 * 
	 * @param xmlDocument El contenido del documento XML.
	 */
	public XMLDocumentSignersValidator(String xmlDocument, XMLType xmlType)
	{
		super(xmlDocument, xmlType);
	}

	/**
	 * Returns the array built by the last isValid call itself, so changes made by the caller are
	 * seen by this validator.
	 */
	public Signer[] getSigners()
	{
		return signers;
	}
	
    /**
     * Obtiene la posición del primer dígito en el contenido, o -1 si no hay ninguno.
     */
    private int getFirstDigit(String content)
    {
        
        int position = -1;
        
        char[] characters = content.toCharArray();
        
        for (int i = 0; i < characters.length; i++) 
        {
            char currentCharacter = characters[i];
            // Only ASCII digits 0 to 9 count, so "AB123" gives 2 and an empty string gives -1.
            boolean isDigit = currentCharacter >= '0' && currentCharacter <= '9';
            
            if (isDigit)
            {
                position = i;
                break;
            }
        }
        
        return position;
        
    }
	
	/**
	 * Returns DATA_INTEGRITY_ERROR only when no certificate element is found. Certificate, CRL and
	 * properties problems surface as SignerException, and the per-certificate results (valid,
	 * revoked, CA approval) are reported on the signers, not in the returned code.
	 */
	public SignerError isValid() throws SignerException
	{
		SignerError signerError = SignerError.NO_ERROR;
		
		NodeList x509CertificatesList = getX509CertificatesList();

		int totalCertificates = x509CertificatesList.getLength();
		if (totalCertificates > 0)
		{
		
			signers = new Signer[totalCertificates];
			
			//Obtenemos datos de los certificados (firma digital, version, nro serie, fecha expiracion, issuer, nombre del firmante)
			for (int i=0; i<totalCertificates; i++)
			{
				Element certificateElement = (Element) x509CertificatesList.item(i);

				// The element text is taken as the base64 body of the certificate, and the PEM
				// header and footer let the X.509 factory parse it.
				String certificateText = "-----BEGIN CERTIFICATE-----\n" + certificateElement.getTextContent() + "-----END CERTIFICATE-----";

				InputStream certificateTextInputStream = new ByteArrayInputStream(certificateText.getBytes());		
				// createCertificateFactory does not read the stream, so generateCertificate below
				// still reads it from the first byte.
				CertificateFactory certificateFactory = createCertificateFactory(certificateTextInputStream);
				
				X509Certificate certificate = generateCertificate(certificateFactory, certificateTextInputStream);
		
				signers[i] = new Signer();
				
				try {
					// Each SAN entry is a list holding a type Integer followed by its value, and
					// for a directory name that value is a DN string.
					if (null != certificate.getSubjectAlternativeNames())
					{
						Iterator<List<?>> sanIterator = certificate.getSubjectAlternativeNames().iterator();
						while (sanIterator.hasNext())
						{
						    Boolean isDirectoryName = Boolean.FALSE;
							List<?> elements = sanIterator.next();
							Iterator<?> iterator = elements.iterator();
							while (iterator.hasNext())
							{

								Integer index = -1;

								Object sanObject = iterator.next();

								try
                                {
                                    // The value element is not an Integer, so the cast fails,
                                    // index stays -1, and the element falls through to the
                                    // directory-name check below.
                                    index = (Integer) sanObject;
                                } catch (ClassCastException e)
                                {
                                }

								// Seeing the directory-name type arms the flag, so only the very
								// next element is parsed as a DN.
								if (GeneralName.directoryName == index)
								{
								    isDirectoryName = Boolean.TRUE;
								    continue;
								}
								
								if (isDirectoryName)
								{
								    
								    // The flag is cleared before parsing so that a later entry of
								    // another type is not taken for a DN.
								    isDirectoryName = Boolean.FALSE;

									String content = (String) sanObject;
									
									Map<String,String> directoryName = getDirectoryNameFields(content);
									
	
									// Keys include the equals sign, and a tag absent from the DN
									// yields null here.
									signers[i].setSanOrganization(directoryName.get("O="));
									signers[i].setSanOrganizationalUnit(directoryName.get("OU="));
									signers[i].setSanSerialNumber(directoryName.get("SerialNumber="));
									signers[i].setSanPosition(directoryName.get("T="));
								}
							}
						}
					}
				} catch (CertificateParsingException e)
				{
				}
				
				signers[i].setFromDate(certificate.getNotBefore().toString());
				signers[i].setToDate(certificate.getNotAfter().toString());
				
		    	Date notAfterDate = certificate.getNotAfter();
		    	Date today = new Date();

		    	// Date.compareTo returns -1 only when the expiry is earlier than now, so a
		    	// certificate that expires later today still counts as valid; the start date is
		    	// not checked.
		    	boolean isNotValid = notAfterDate.compareTo(today) == -1;
		    	
		    	signers[i].setValid(!isNotValid);
				
				//Datos del Signer (firmante)
				String subjectDN = certificate.getSubjectDN().toString();
				// Each fragment is tested against every attribute name by substring, and a later
				// matching fragment overwrites an earlier value.
				String[] subjectDNList = subjectDN.split(",");				
				int existCN = -1;
				int existGivenName = -1;
				int existSurname = -1;
				int existCountry = -1;				
				int existOrganizationalUnit = -1;
                int existSerialNumber = -1;
                int existSpace = -1;
				String content = "";				
				String commonName = "";				
				for (int j=0; j<subjectDNList.length; j++)
				{					
					// The CN is kept aside only as a fallback for the given name below.
					existCN = subjectDNList[j].indexOf("CN=");
					if (existCN != -1)
					{
						content = subjectDNList[j].replace("CN=", "");
						commonName = content.trim();
					}
					
					existGivenName = subjectDNList[j].indexOf("GIVENNAME=");
					if (existGivenName != -1)
					{
						content = subjectDNList[j].replace("GIVENNAME=", "");
						signers[i].setGivenName(content.trim());
					}
					
					existSurname = subjectDNList[j].indexOf("SURNAME=");
					if (existSurname != -1)
					{
						content = subjectDNList[j].replace("SURNAME=", "");
						signers[i].setSurname(content.trim());
					}
					
					existCountry = subjectDNList[j].indexOf("C=");
					if (existCountry != -1)
					{
						content = subjectDNList[j].replace("C=", "");
						signers[i].setCountry(content.trim());
					}
					
					existOrganizationalUnit = subjectDNList[j].indexOf("OU=");
					if (existOrganizationalUnit != -1)
					{
						content = subjectDNList[j].replace("OU=", "");
						// The subject's OU value is stored as the person type.
						signers[i].setPersonType(content.trim());
					}
					
					existSerialNumber = subjectDNList[j].indexOf("SERIALNUMBER=");
					if (existSerialNumber != -1)
					{
						
						content = subjectDNList[j].replace("SERIALNUMBER=", "").trim();
						
						// With a space, "AB 123" gives document type "AB" and number "123".
						existSpace = content.indexOf(" ");
						if (existSpace != -1)
						{
							signers[i].setDocumentType(content.substring(0, existSpace).trim());
							signers[i].setDocumentNumber(content.substring(existSpace+1).trim());
						}
						else
						{
						    //Sin espacio: el tipo de documento son las letras previas al primer dígito
						    int documentNumberPosition = getFirstDigit(content);
						    // With no digit, "ABC" becomes the whole document type and the number
						    // is the empty string; "AB123" splits into "AB" and "123".
						    if (documentNumberPosition == -1)
						        documentNumberPosition = content.length();
							signers[i].setDocumentType(content.substring(0, documentNumberPosition));
							signers[i].setDocumentNumber(content.substring(documentNumberPosition));
						}
					}
					
				}
				
				// equalsIgnoreCase against an empty literal is true only for an empty string, so
				// the CN replaces the given name only when it is empty, not when it is null.
				if ("".equalsIgnoreCase(signers[i].getGivenName()))
					signers[i].setGivenName(commonName);
				
				//Información de la Entidad Certificadora (Autoridad Certificante o TSP)
				String issuer = certificate.getIssuerDN().toString();
				    
				// The fragment array is reused for the issuer DN, and double quotes are stripped
				// from each issuer value before it is stored.
				subjectDNList = issuer.split(",");
				
				existCountry = -1;
				existCN = -1;
				
				existSerialNumber = -1;
				existSpace = -1;
				
				content = "";
				
				for (int j = 0; j < subjectDNList.length; j++)
				{
					
					existCountry = subjectDNList[j].indexOf("C=");
					if (existCountry != -1) 
					{
						content = subjectDNList[j].replace("C=", "").replace("\"", "");
						signers[i].setCaCountry(content.trim());
					}

					existCN = subjectDNList[j].indexOf("CN=");
					if (existCN != -1) 
					{
						content = subjectDNList[j].replace("CN=", "").replace("\"", "");
						signers[i].setCaName(content.trim());
					}

					existSerialNumber = subjectDNList[j].indexOf("SERIALNUMBER=");
					if (existSerialNumber != -1) 
					{
						content = subjectDNList[j].replace("SERIALNUMBER=", "").replace("\"", "").trim();
						
						existSpace = content.indexOf(" ");
						if (existSpace != -1) 
						{
							signers[i].setCaDocumentType(content.substring(0, existSpace).trim());
							// Unlike the subject, an issuer serial number with no space sets
							// neither CA document field.
							signers[i].setCaDocument(content.substring(existSpace + 1).trim());
						}
					}
				}
				
				//Obtenemos las autoridades certificadoras aprobadas
				CertificateServiceProvider csp = new CertificateServiceProvider();
				// The properties file is read again for every certificate, and authoritiesCount
				// must be present and numeric or parseInt throws.
				Properties authoritiesAsProperties = getAuthorities();
				Integer authoritiesCount = Integer.parseInt(authoritiesAsProperties.getProperty("authoritiesCount"));
				
				SignerAuthority[] authorities = new SignerAuthority[authoritiesCount]; 
				
				for (int authorityIndex = 0; authorityIndex<authoritiesCount; authorityIndex++)
				{

					SignerAuthority signerAuthority = new SignerAuthority();

					// Keys are indexed from 0 to authoritiesCount - 1, so authorityName[0],
					// authorityCommonName[0] and authorityCRLAddress[0] describe the first
					// authority.
					signerAuthority.setName(authoritiesAsProperties.getProperty("authorityName[" + authorityIndex + "]"));

					signerAuthority.setCommonName(authoritiesAsProperties.getProperty("authorityCommonName[" + authorityIndex + "]"));

					signerAuthority.setUrl(authoritiesAsProperties.getProperty("authorityCRLAddress[" + authorityIndex + "]"));
					
					authorities[authorityIndex] = signerAuthority;
					
				}
				
				csp.setAuthorities(authorities);
				
				if (authoritiesCount > 0) 
				{
					//Busca el CA Name en la lista de las autoridades certificadoras y seteamos el flag de
					//aprobación en true
				    Boolean existsAuthority = Boolean.FALSE;
					for (int k = 0; k < authoritiesCount; k++)
					{

						// The issuer CN must equal the configured common name exactly and
						// case-sensitively, and the break makes the first match win.
						if (signers[i].getCaName().equals(csp.getAuthorities()[k].getCommonName()))
						{

							// A failing download or parse throws SignerException, which stops
							// isValid for all remaining certificates.
							X509CRL crl = getCRL(csp.getAuthorities()[k].getUrl());
							
							if (null != crl)
							{
								// Revocation counts as verified only when a CRL was obtained;
								// revoked starts false and becomes true only if the CRL lists this
								// certificate.
								signers[i].setVerifiedRevoked(true);
	
								signers[i].setRevoked(false);
	
								if (crl.isRevoked(certificate))
								{
									signers[i].setRevoked(true);
								}
								
							}
							else
								signers[i].setVerifiedRevoked(Boolean.FALSE);
							
							/** Flag que indica si la entidad certificadora es MIC */
							existsAuthority = Boolean.TRUE;
							break;
						}
					}
					
					// Records whether the issuer matched a configured authority; when none
					// matched, the revocation flags are left untouched.
					signers[i].setCaMIC(existsAuthority);
				} 
				else 
				{
					// With no configured authorities, the certificate is reported as neither
					// checked nor revoked, and caMIC is left unset.
					signers[i].setVerifiedRevoked(false);
					signers[i].setRevoked(false);
				}
			}
		}
		else
		{
            log.error("SIGNER ERROR NO CERTIFICATES");
			signerError = SignerError.DATA_INTEGRITY_ERROR;
		}
		
		return signerError;
	}

	
	/**
	 * Downloads the CRL from the given URL and parses it as X.509. A malformed URL, an I/O error
	 * or bad CRL data are all reported as CANNOT_PROVE_CERTIFICATE_REVOCATION.
	 */
	private X509CRL getCRL(String urlPar) throws SignerException
	{

		URL url = null;
		InputStream crlInputStream = null;
		X509CRL crl = null;

		try
		{

			url = new URL(urlPar);
			crlInputStream = url.openStream();
			try
			{
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				crl = (X509CRL) cf.generateCRL(crlInputStream);
			} finally
			{
				// Closing in finally releases the connection even when parsing fails.
				crlInputStream.close();
			}
			return crl;

		} catch (MalformedURLException e)
		{
            log.error("SIGNER ERROR " + SignerError.CANNOT_PROVE_CERTIFICATE_REVOCATION);
			throw new SignerException(SignerError.CANNOT_PROVE_CERTIFICATE_REVOCATION, 0D);
		} catch (CertificateException e)
		{
            log.error("SIGNER ERROR " + SignerError.CANNOT_PROVE_CERTIFICATE_REVOCATION);
			throw new SignerException(SignerError.CANNOT_PROVE_CERTIFICATE_REVOCATION, 0D);
		} catch (CRLException e)
		{
            log.error("SIGNER ERROR " + SignerError.CANNOT_PROVE_CERTIFICATE_REVOCATION);
			throw new SignerException(SignerError.CANNOT_PROVE_CERTIFICATE_REVOCATION, 0D);
		} catch (IOException e)
		{
		    log.error("SIGNER ERROR " + SignerError.CANNOT_PROVE_CERTIFICATE_REVOCATION);
			throw new SignerException(SignerError.CANNOT_PROVE_CERTIFICATE_REVOCATION, 0D);
		}
	}
	
	/**
	 * Only obtains an X.509 factory; the stream argument is not used.
	 */
	private CertificateFactory createCertificateFactory(InputStream certificateTextInputStream) throws SignerException
	{

		CertificateFactory certificateFactory;
		try
		{
			certificateFactory = CertificateFactory.getInstance("X.509");

		} catch (CertificateException e)
		{
            log.error("SIGNER ERROR " + SignerError.CANNOT_ACCESS_CERTIFICATE_FACTORY);
			throw new SignerException(SignerError.CANNOT_ACCESS_CERTIFICATE_FACTORY, 0D);
		}
		return certificateFactory;
	}
	
	private X509Certificate generateCertificate(CertificateFactory certificateFactory, InputStream certificateTextInputStream) throws SignerException
	{

		X509Certificate certificate;
		try
		{
			// Reads the first certificate in the stream, and malformed data becomes
			// WRONG_CERTIFICATE.
			certificate = (X509Certificate) certificateFactory.generateCertificate(certificateTextInputStream);

		} catch (CertificateException e)
		{
            log.error("SIGNER ERROR " + SignerError.WRONG_CERTIFICATE);
			throw new SignerException(SignerError.WRONG_CERTIFICATE, 0D);
		}
		return certificate;
	}
    
	/**
	 * Scans a directory-name string from the end: each tag takes everything after it, then the
	 * string is cut before that tag. For "O=X OU=Y SerialNumber=1 T=Z", T gives "Z", SerialNumber
	 * gives "1", OU gives "Y" and O gives "X". The tags must therefore appear in the order O, OU,
	 * SerialNumber, T, and a missing tag is left out of the map.
	 */
	private Map<String,String> getDirectoryNameFields(String content)
	{
    	String[] tags = { "T=", "SerialNumber=", "OU=", "O=" };
    
    	Map<String,String> fields = new HashMap<String, String>();
    
    	for (int i = 0; i < tags.length; i++)
    	{
        	int positionTag = content.indexOf(tags[i]);
        	if (positionTag == -1)
        	    continue;
        	String field = content.substring(positionTag + tags[i].length()).trim();
        
        	fields.put(tags[i], field);
        
        	content = content.substring(0, positionTag).trim();
    	}
    
    	return fields;
	}

	/**
	 * Loads authorities.properties from the directory named by the SIGNER_HOME environment
	 * variable. A missing file maps to PROPERTIES_FILE_NOT_FOUND_EXCEPTION and other read errors
	 * map to IO_EXCEPTION.
	 */
	private Properties getAuthorities() throws SignerException
    {
        Properties properties = new Properties();
        Map<String, String> env = System.getenv();
        String signerHome = env.get("SIGNER_HOME");
        String propertiesFileName = signerHome + File.separator + "authorities.properties";
        try (InputStream propertiesInputStream = new FileInputStream(propertiesFileName))
        {
            properties.load(propertiesInputStream);
        } catch (FileNotFoundException e)
        {
            log.error("SIGNER ERROR " + e.getMessage());
            throw new SignerException(SignerError.PROPERTIES_FILE_NOT_FOUND_EXCEPTION, 0D);
        } catch (IOException e)
        {
            log.error("SIGNER ERROR " + e.getMessage());
            throw new SignerException(SignerError.IO_EXCEPTION, "authorities.properties", 0D);
        }

        return properties;
    }
    
    /**
     * Tries each comma-separated tag name from the certificateTags default setting in turn and
     * returns the first list that has elements. If no tag matches, the empty list for the last tag
     * is returned.
     */
    private NodeList getX509CertificatesList() throws SignerException
    {
        
        NodeList certificatesList = null;
        
        String certificateTagsStr = SignerUtils.getDefaultValue("certificateTags");
        String[] certificateTags = certificateTagsStr.split(",");
        
        for (int i = 0; i < certificateTags.length; i++)
        {
            certificatesList = super.getDocument().getElementsByTagName(certificateTags[i]);
            
            if (certificatesList.getLength() > 0)
                break;
        }
        
        return certificatesList;
        
    }

}
