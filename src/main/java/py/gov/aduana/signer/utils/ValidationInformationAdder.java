/*
 * Opens the signed file and decodes the CMS data of its last signature. It takes every certificate
 * found there and, for each certificate, downloads every CRL that a URI distribution point names.
 * Both kinds of data become streams in a DSS dictionary set on the catalog. The document is then
 * saved incrementally into a fresh temporary file, whose File is returned.
 */
package py.gov.aduana.signer.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

/**
 * Completa un PDF firmado con la informacion de validacion de su firma: un diccionario DSS con los
 * certificados de la firma y la CRL de cada certificado que indica un punto de distribucion. El
 * PDF completo es un archivo nuevo, asi el firmado queda cubierto entero por su firma.
 */
public class ValidationInformationAdder
{
	public File addInformation( String signedPdfPath ) throws IOException
	{
		File completedPdf = File.createTempFile( "completo", ".pdf" );
		// The file is removed when the JVM exits, so a caller that needs it afterwards must copy
		// it first.
		completedPdf.deleteOnExit();
		try( PDDocument document = PDDocument.load( new File( signedPdfPath ) ) )
		{
			PDSignature signature = document.getLastSignatureDictionary();
			if( null == signature )
			{
				throw new IOException( "El documento no tiene firma: " + signedPdfPath );
			}
			CMSSignedData signedData = new CMSSignedData( signature.getContents() );

			COSArray certs = new COSArray();
			COSArray crls = new COSArray();
			// A null selector matches every certificate stored in the CMS, not only the signer's.
			for( X509CertificateHolder certificate : signedData.getCertificates().getMatches( null ) )
			{
				certs.add( createStream( document, certificate.getEncoded() ) );
				// Downloads run one after another on this thread. A failure in any of them aborts
				// the method with IOException, so no partial DSS is written.
				for( String crlUrl : getCrlUrls( certificate ) )
				{
					try( InputStream crl = new URL( crlUrl ).openStream() )
					{
						crls.add( createStream( document, crl.readAllBytes() ) );
					}
				}
			}

			COSDictionary dss = new COSDictionary();
			dss.setItem( COSName.getPDFName( "Certs" ), certs );
			dss.setItem( COSName.getPDFName( "CRLs" ), crls );
			PDDocumentCatalog catalog = document.getDocumentCatalog();
			// Setting the key replaces any DSS dictionary the catalog already had.
			catalog.getCOSObject().setItem( COSName.getPDFName( "DSS" ), dss );
			// saveIncremental writes only objects flagged as needing an update. Without these four
			// flags the new dictionary and arrays would be missing from the appended revision.
			catalog.getCOSObject().setNeedToBeUpdated( true );
			dss.setNeedToBeUpdated( true );
			certs.setNeedToBeUpdated( true );
			crls.setNeedToBeUpdated( true );

			try( OutputStream output = new FileOutputStream( completedPdf ) )
			{
				document.saveIncremental( output );
			}
		}
		catch( CMSException e )
		{
			// CMSException is wrapped so that the method declares only IOException.
			throw new IOException( e );
		}
		return completedPdf;
	}

	private COSStream createStream( PDDocument document, byte[] data ) throws IOException
	{
		// The stream is created through the document so that its data is written out with it.
		COSStream stream = document.getDocument().createCOSStream();
		try( OutputStream output = stream.createOutputStream() )
		{
			output.write( data );
		}
		return stream;
	}

	/**
	 * Las direcciones URI de los puntos de distribucion de CRL del certificado.
	 */
	private List<String> getCrlUrls( X509CertificateHolder certificate )
	{
		List<String> urls = new ArrayList<String>();
		Extension extension = certificate.getExtension( Extension.cRLDistributionPoints );
		if( null == extension )
		{
			return urls;
		}
		for( DistributionPoint point : CRLDistPoint.getInstance( extension.getParsedValue() ).getDistributionPoints() )
		{
			DistributionPointName name = point.getDistributionPoint();
			// Only full names are read, and within them only URIs. Points that give a name
			// relative to the issuer, or no name at all, add nothing.
			if( null != name && name.getType() == DistributionPointName.FULL_NAME )
			{
				for( GeneralName generalName : GeneralNames.getInstance( name.getName() ).getNames() )
				{
					if( generalName.getTagNo() == GeneralName.uniformResourceIdentifier )
					{
						urls.add( generalName.getName().toString() );
					}
				}
			}
		}
		return urls;
	}
}
