package py.gov.aduana.signer.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import py.gov.aduana.signer.callback.PasswordCallbackHandler;
import py.gov.aduana.signer.exception.SignerException;
import py.gov.aduana.signer.xml.XMLProcessor;
import py.gov.aduana.signer.xml.XMLType;

/**
 * Utilidades del firmador: configuracion, acceso al token PKCS#11 y lectura de datos de los
 * certificados.
 */
public final class SignerUtils
{
	private static final Logger logger = LoggerFactory.getLogger( SignerUtils.class );

	/**
	 * XMLSigner pide a xades4j el provider "SunPKCS11-" + "SmartCard", por eso el token se abre
	 * con este nombre.
	 */
	private static final String PROVIDER_NAME = "SmartCard";

	private static Provider currentProvider;
	private static String currentLibrary;
	private static String tokenPassword;

	private SignerUtils()
	{
	}

	/**
	 * Lee un valor de signer.properties, en la carpeta indicada por la variable de entorno
	 * SIGNER_HOME.
	 */
	public static String getDefaultValue( String key )
	{
		Properties properties = new Properties();
		String propertiesFileName = System.getenv( "SIGNER_HOME" ) + File.separator + "signer.properties";
		try( InputStream inputStream = new FileInputStream( propertiesFileName ) )
		{
			properties.load( inputStream );
		}
		catch( IOException e )
		{
			logger.error( "SIGNER ERROR " + e.getMessage() );
		}
		return properties.getProperty( key );
	}

	/**
	 * Configura el proxy de la JVM cuando proxyHost esta dado en la configuracion.
	 */
	public static void cargarConfiguracionProxy()
	{
		String proxyHost = getDefaultValue( "proxyHost" );
		String proxyPort = getDefaultValue( "proxyPort" );
		if( null != proxyHost && !proxyHost.trim().isEmpty() )
		{
			for( String protocol : new String[] { "http", "https" } )
			{
				System.setProperty( protocol + ".proxyHost", proxyHost.trim() );
				if( null != proxyPort && !proxyPort.trim().isEmpty() )
				{
					System.setProperty( protocol + ".proxyPort", proxyPort.trim() );
				}
			}
		}
	}

	/**
	 * La libreria PKCS#11 del token segun el sistema operativo configurado.
	 */
	public static String getLibraryPath()
	{
		String os = getDefaultValue( "os" );
		return getDefaultValue( os.equalsIgnoreCase( "WIN" ) ? "tokenLibraryWin" : "tokenLibraryLin" );
	}

	/**
	 * Abre el almacen de claves del token con la primera de las librerias (separadas por ';') que
	 * lo permite, pidiendo el PIN. Devuelve null si ninguna lo abre.
	 */
	public static KeyStore getKeyStoreFromToken( String libraries )
	{
		for( String library : libraries.split( ";" ) )
		{
			try
			{
				Provider provider = Security.getProvider( "SunPKCS11" )
						.configure( "--name = " + PROVIDER_NAME + "\nlibrary = " + library.trim() );
				PasswordCallbackHandler handler = new PasswordCallbackHandler();
				KeyStore keyStore = KeyStore.Builder
						.newInstance( "PKCS11", provider, new KeyStore.CallbackHandlerProtection( handler ) )
						.getKeyStore();
				Security.removeProvider( provider.getName() );
				Security.addProvider( provider );
				currentProvider = provider;
				currentLibrary = library.trim();
				// El token queda abierto mientras vive el proceso: una segunda carga no pide el
				// PIN, y se conserva el ingresado antes.
				if( null != handler.getTokenPassword() )
				{
					tokenPassword = handler.getTokenPassword();
				}
				return keyStore;
			}
			catch( Exception e )
			{
				logger.error( "SIGNER ERROR " + library + ": " + e.getMessage() );
			}
		}
		return null;
	}

	public static Provider getCurrentProvider()
	{
		return currentProvider;
	}

	public static String getCurrentLibrary()
	{
		return currentLibrary;
	}

	public static String getTokenPassword()
	{
		return tokenPassword;
	}

	/**
	 * Atributos de un nombre distinguido, por ejemplo "SERIALNUMBER=CI1234567, CN=..., C=PY".
	 */
	public static Map<String, String> getSignerData( String subjectDN )
	{
		Map<String, String> signerData = new HashMap<String, String>();
		try
		{
			for( Rdn rdn : new LdapName( subjectDN ).getRdns() )
			{
				signerData.put( rdn.getType().toUpperCase(), rdn.getValue().toString() );
			}
		}
		catch( InvalidNameException e )
		{
			logger.error( "SIGNER ERROR " + e.getMessage() );
		}
		return signerData;
	}

	/**
	 * Datos del directoryName del subjectAltName: SAN_ORGANIZATION, SAN_ORGANIZATION_UNIT,
	 * SAN_DOCUMENT_NUMBER y SAN_POSITION.
	 */
	public static Map<String, String> getComplementaryData( X509Certificate certificate )
	{
		Map<ASN1ObjectIdentifier, String> keys = new HashMap<ASN1ObjectIdentifier, String>();
		keys.put( BCStyle.O, "SAN_ORGANIZATION" );
		keys.put( BCStyle.OU, "SAN_ORGANIZATION_UNIT" );
		keys.put( BCStyle.SERIALNUMBER, "SAN_DOCUMENT_NUMBER" );
		keys.put( BCStyle.T, "SAN_POSITION" );
		Map<String, String> complementaryData = new HashMap<String, String>();
		try
		{
			GeneralNames names = GeneralNames.fromExtensions(
					new JcaX509CertificateHolder( certificate ).getExtensions(), Extension.subjectAlternativeName );
			for( GeneralName name : null == names ? new GeneralName[0] : names.getNames() )
			{
				if( name.getTagNo() != GeneralName.directoryName )
				{
					continue;
				}
				for( RDN rdn : X500Name.getInstance( name.getName() ).getRDNs() )
				{
					AttributeTypeAndValue value = rdn.getFirst();
					if( keys.containsKey( value.getType() ) )
					{
						complementaryData.put( keys.get( value.getType() ), ( (ASN1String) value.getValue() ).getString() );
					}
				}
			}
		}
		catch( CertificateEncodingException e )
		{
			logger.error( "SIGNER ERROR " + e.getMessage() );
		}
		return complementaryData;
	}

	/**
	 * Un numero al azar que identifica un error en el log.
	 */
	public static Double getRandomNumber()
	{
		return new Random().nextDouble();
	}

	public static Document getDocumentFromByteArray( byte[] document ) throws SignerException
	{
		return new XMLProcessor( new String( document, StandardCharsets.UTF_8 ), XMLType.XML_TEXT ).getDocument();
	}

	public static String convertDocumentToString( Document document ) throws SignerException
	{
		return new XMLProcessor( document ).documentToString();
	}
}
