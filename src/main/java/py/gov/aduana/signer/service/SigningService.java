/*
 * Signs a PDF held in memory with the first key on the PKCS#11 token and returns the signed bytes.
 * signPdf opens the key store through SignerUtils and fills in the signature dictionary. When a
 * rectangle is given, it builds a visible appearance with createVisibleSignature. It then
 * registers signContent as the callback that turns the bytes to be covered into a detached CMS
 * SignedData. Writing happens through saveIncremental, which appends a revision after the
 * unchanged input bytes. IO and security failures leave as SignerException, carrying a random
 * index that is logged as well.
 */
package py.gov.aduana.signer.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import py.gov.aduana.signer.exception.SignerError;
import py.gov.aduana.signer.exception.SignerException;
import py.gov.aduana.signer.utils.SignerUtils;

/**
 * Firma documentos PDF (firma CMS separada) con la clave y la cadena de certificados del token.
 */
public class SigningService
{
	private static final Logger logger = LoggerFactory.getLogger( SigningService.class );

	/**
	 * Firma el PDF. La firma es visible en la primera pagina, en el rectangulo x, y, width,
	 * height, cuando los cuatro estan dados; si no, es invisible.
	 */
	public byte[] signPdf( byte[] pdf, Integer x, Integer y, Integer width, Integer height ) throws SignerException
	{
		// getKeyStoreFromToken prompts for the PIN and returns null when no configured library
		// opens the token. This check turns that into WRONG_KEYSTORE before any PDF parsing.
		KeyStore keyStore = SignerUtils.getKeyStoreFromToken( SignerUtils.getLibraryPath() );
		if( null == keyStore )
		{
			throw new SignerException( SignerError.WRONG_KEYSTORE );
		}
		// PDFBox requires that SignatureOptions are not closed before the document is saved,
		// because they hold the visual template. Both resources therefore close together, only
		// after saveIncremental.
		try( PDDocument document = PDDocument.load( pdf ); SignatureOptions options = new SignatureOptions() )
		{
			// Only the first alias is used. On a key store with no entries, nextElement throws
			// NoSuchElementException.
			String alias = keyStore.aliases().nextElement();
			// With a PKCS11 key store the login took place when the store was loaded, so no key
			// password is passed here.
			PrivateKey privateKey = (PrivateKey) keyStore.getKey( alias, null );
			Certificate[] chain = keyStore.getCertificateChain( alias );
			// chain[0] is the end-entity certificate. Its subject CN becomes both the signature's
			// name and the visible text. If the DN has no CN, the map lookup yields null.
			String signerName = SignerUtils.getSignerData( ( (X509Certificate) chain[0] ).getSubjectDN().getName() )
					.get( "CN" );

			PDSignature signature = new PDSignature();
			signature.setFilter( PDSignature.FILTER_ADOBE_PPKLITE );
			// The adbe.pkcs7.detached subfilter requires /Contents to be a CMS object over the
			// signed byte ranges without the content embedded. signContent produces exactly that.
			signature.setSubFilter( PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED );
			signature.setName( signerName );
			signature.setSignDate( Calendar.getInstance() );
			// All four values are required. For example, x=50, y=50, width=200, height=50 draws a
			// 200 by 50 box on the first page. If any value is null, no appearance is attached and
			// the signature is invisible.
			if( null != x && null != y && null != width && null != height )
			{
				// The visible date is the same instant as the signature's sign date, written day
				// first with 24-hour time.
				String date = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss" ).format( signature.getSignDate().getTime() );
				options.setVisualSignature( createVisibleSignature( document, new PDRectangle( x, y, width, height ),
						"Firmado digitalmente por " + signerName, "Fecha: " + date ) );
				options.setPage( 0 );
			}
			// PDFBox calls this lambda later, during saveIncremental, with the bytes outside the
			// reserved /Contents gap. Any token failure therefore surfaces at the save call.
			document.addSignature( signature, content -> signContent( content, privateKey, chain ), options );

			ByteArrayOutputStream signedPdf = new ByteArrayOutputStream();
			document.saveIncremental( signedPdf );
			return signedPdf.toByteArray();
		}
		catch( IOException e )
		{
			// The same random index goes to the log and into the exception, so that an error shown
			// to a user can be matched with its log line.
			Double index = SignerUtils.getRandomNumber();
			logger.error( index + "-" + e.getMessage() );
			throw new SignerException( SignerError.PARSE_EXCEPTION, index );
		}
		catch( GeneralSecurityException e )
		{
			Double index = SignerUtils.getRandomNumber();
			logger.error( index + "-" + e.getMessage() );
			throw new SignerException( SignerError.SECURITY_ERROR, index );
		}
	}

	/**
	 * La firma CMS separada del contenido que PDFBox entrega.
	 */
	private byte[] signContent( InputStream content, PrivateKey privateKey, Certificate[] chain ) throws IOException
	{
		// SignatureInterface.sign may only throw IOException, so token and CMS failures are
		// wrapped below. signPdf then reports them as PARSE_EXCEPTION, not SECURITY_ERROR.
		try
		{
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			// The content signer uses the token's provider from SignerUtils.getCurrentProvider,
			// because the private key is a handle that only that provider can use.
			generator.addSignerInfoGenerator(
					new JcaSignerInfoGeneratorBuilder( new JcaDigestCalculatorProviderBuilder().build() ).build(
							new JcaContentSignerBuilder( "SHA256withRSA" ).setProvider( SignerUtils.getCurrentProvider() )
									.build( privateKey ),
							(X509Certificate) chain[0] ) );
			// The whole chain is embedded so that a verifier can build the path to the root from
			// the signature alone.
			generator.addCertificates( new JcaCertStore( Arrays.asList( chain ) ) );
			// The false argument leaves the content out of the CMS, which makes the signature
			// detached as the subfilter requires.
			return generator.generate( new CMSProcessableByteArray( IOUtils.toByteArray( content ) ), false ).getEncoded();
		}
		catch( GeneralSecurityException | OperatorCreationException | CMSException e )
		{
			throw new IOException( e );
		}
	}

	/**
	 * Plantilla de un documento de una pagina cuyo campo de firma muestra el rectangulo con las
	 * lineas de texto dadas.
	 */
	private InputStream createVisibleSignature( PDDocument source, PDRectangle rectangle, String... lines )
			throws IOException
	{
		try( PDDocument template = new PDDocument() )
		{
			// The template page copies the media box of the source's first page, so the
			// rectangle's coordinates mean the same on both.
			PDPage page = new PDPage( source.getPage( 0 ).getMediaBox() );
			template.addPage( page );
			PDAcroForm acroForm = new PDAcroForm( template );
			template.getDocumentCatalog().setAcroForm( acroForm );
			PDSignatureField signatureField = new PDSignatureField( acroForm );
			acroForm.setSignaturesExist( true );
			acroForm.setAppendOnly( true );
			acroForm.getCOSObject().setDirect( true );
			acroForm.getFields().add( signatureField );

			PDAnnotationWidget widget = signatureField.getWidgets().get( 0 );
			widget.setRectangle( rectangle );
			widget.setPage( page );
			page.getAnnotations().add( widget );

			PDFormXObject form = new PDFormXObject( template );
			form.setResources( new PDResources() );
			// The appearance is drawn in the widget's own coordinates, so its box starts at the
			// origin with only the rectangle's size.
			form.setBBox( new PDRectangle( rectangle.getWidth(), rectangle.getHeight() ) );
			PDAppearanceDictionary appearance = new PDAppearanceDictionary();
			appearance.getCOSObject().setDirect( true );
			PDAppearanceStream appearanceStream = new PDAppearanceStream( form.getCOSObject() );
			appearance.setNormalAppearance( appearanceStream );
			widget.setAppearance( appearance );

			// The font shrinks to fit one more line than there is text. With height 50 and two
			// lines, 50/3 is about 16.7 and is capped at 10. With height 24, 24/3 gives 8.
			float fontSize = Math.min( 10f, rectangle.getHeight() / ( lines.length + 1 ) );
			try( PDPageContentStream contents = new PDPageContentStream( template, appearanceStream ) )
			{
				// The border is inset by half a point so that the default 1-point stroke stays
				// inside the bounding box.
				contents.addRect( 0.5f, 0.5f, rectangle.getWidth() - 1, rectangle.getHeight() - 1 );
				contents.stroke();
				contents.beginText();
				contents.setFont( PDType1Font.HELVETICA, fontSize );
				contents.setLeading( fontSize * 1.2f );
				// The first baseline sits one leading below the top edge. With height 50 and font
				// 10, the text starts at x=3, y=38.
				contents.newLineAtOffset( 3, rectangle.getHeight() - fontSize * 1.2f );
				for( String line : lines )
				{
					// Helvetica here uses WinAnsiEncoding. showText throws
					// IllegalArgumentException for any character that encoding cannot represent.
					contents.showText( line );
					contents.newLine();
				}
				contents.endText();
			}
			ByteArrayOutputStream templateBytes = new ByteArrayOutputStream();
			template.save( templateBytes );
			// The template document closes when the try exits, so it is handed back as a stream
			// over its saved bytes.
			return new ByteArrayInputStream( templateBytes.toByteArray() );
		}
	}
}
