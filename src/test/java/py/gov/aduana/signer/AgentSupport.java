/*
 * Test helpers that drive the agent end to end. answerPinDialogs watches the Swing windows on a
 * daemon thread and fills in the PIN dialog. agentPort starts SignerHandler.main on a daemon
 * thread, reads the port the agent prints on standard output, and waits until that port accepts
 * connections. send opens a new WebSocket for each message and waits for one complete text reply.
 * The remaining methods build fixtures (a one-page PDF, a self-signed certificate, XML signed with
 * a given key) and check results by running pdfsig and xmlsec1. The static agentPort and
 * answeringPin make both startup steps happen once per JVM, under synchronized.
 */
package py.gov.aduana.signer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.io.output.TeeOutputStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import py.gov.aduana.signer.main.SignerHandler;
import py.gov.aduana.signer.utils.SignerUtils;
import xades4j.production.XadesBesSigningProfile;
import xades4j.providers.impl.DirectKeyingDataProvider;

/**
 * What the tests share: a user who types the token's PIN into the Swing dialog, the agent started
 * as main starts it, a WebSocket client, and the external checkers pdfsig and xmlsec1.
 */
public final class AgentSupport
{
	/**
	 * The answerer types this PIN into the dialog, so it has to open the test token. TOKEN is
	 * resolved against the working directory and holds ca.pem, other.pem and other.key.
	 */
	public static final String PIN = "123456";
	public static final Path TOKEN = Paths.get( ".token" );
	/**
	 * 0 means the agent has not been started. The value also stays 0 when no port line appears in
	 * time, so a later call starts the agent again.
	 */
	private static int agentPort;
	private static boolean answeringPin;

	private AgentSupport()
	{
	}

	/**
	 * Answers every PIN dialog that shows, as a user would: types the PIN and presses OK.
	 */
	public static synchronized void answerPinDialogs()
	{
		// The flag makes a second call a no-op, so only one answering thread ever runs.
		if( answeringPin )
		{
			return;
		}
		answeringPin = true;
		Thread answerer = new Thread( () -> {
			while( true )
			{
				try
				{
					// The dialog's components are read and changed on the event dispatch thread,
					// as Swing requires.
					SwingUtilities.invokeAndWait( () -> {
						for( Window window : Window.getWindows() )
						{
							if( window.isShowing() && window instanceof JDialog
									&& "Login / PIN".equals( ( (JDialog) window ).getTitle() ) )
							{
								find( window, JPasswordField.class, null ).setText( PIN );
								// The OK button is found by the look and feel's own label for it,
								// so the lookup works in any locale.
								find( window, AbstractButton.class, UIManager.getString( "OptionPane.okButtonText" ) ).doClick();
							}
						}
					} );
					// The windows are checked every 200 ms. Any exception, including an interrupt,
					// ends the thread for good.
					Thread.sleep( 200 );
				}
				catch( Exception e )
				{
					return;
				}
			}
		} );
		// As a daemon the thread cannot keep the JVM alive after the tests finish.
		answerer.setDaemon( true );
		answerer.start();
	}

	private static <T extends Component> T find( Container container, Class<T> type, String text )
	{
		for( Component component : container.getComponents() )
		{
			// The cast to AbstractButton happens only when text is non-null, so a caller that
			// passes text must ask for a button type. The search is depth-first and returns the
			// first match.
			if( type.isInstance( component )
					&& ( null == text || text.equals( ( (AbstractButton) component ).getText() ) ) )
			{
				return type.cast( component );
			}
			if( component instanceof Container )
			{
				T found = find( (Container) component, type, text );
				if( null != found )
				{
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Starts the agent through SignerHandler.main, once, and returns the port it printed.
	 */
	public static synchronized int agentPort() throws Exception
	{
		if( 0 == agentPort )
		{
			answerPinDialogs();
			Files.createDirectories( Paths.get( "documents/signed" ) );
			Files.createDirectories( Paths.get( "documents/unsigned" ) );
			PrintStream original = System.out;
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			// The tee keeps printing to the console while it captures a copy. Autoflush makes the
			// port line reach the buffer as soon as it is printed.
			System.setOut( new PrintStream( new TeeOutputStream( original, printed ), true ) );
			Thread agent = new Thread( () -> SignerHandler.main( new String[0] ) );
			agent.setDaemon( true );
			agent.start();
			Pattern portLine = Pattern.compile( "PORT (-?\\d+)" );
			// The loop polls for at most 100 times 100 ms, about ten seconds.
			for( int i = 0; i < 100 && 0 == agentPort; i++ )
			{
				Thread.sleep( 100 );
				Matcher matcher = portLine.matcher( printed.toString() );
				if( matcher.find() )
				{
					agentPort = Integer.parseInt( matcher.group( 1 ) );
				}
			}
			// Standard output is restored, so anything the agent prints after this is no longer
			// captured.
			System.setOut( original );
			// The printed line alone does not show the server is listening, so this loop probes
			// the port for up to 100 rounds of a 200 ms connect timeout plus a 100 ms pause.
			for( int i = 0; i < 100 && !SignerHandler.isPortOpen( "127.0.0.1", agentPort, 200 ); i++ )
			{
				Thread.sleep( 100 );
			}
		}
		return agentPort;
	}

	/**
	 * Sends one text message to the agent and returns its answer, or null when none comes in time.
	 */
	public static JsonNode send( int port, String message, long seconds ) throws Exception
	{
		CompletableFuture<String> answer = new CompletableFuture<>();
		// Each call uses its own client and connection, so separate sends share no state.
		WebSocket webSocket = HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync( URI.create( "ws://127.0.0.1:" + port + "/" ), new WebSocket.Listener()
				{
					private final StringBuilder text = new StringBuilder();

					@Override
					public CompletionStage<?> onText( WebSocket socket, CharSequence data, boolean last )
					{
						// A text message can arrive in several parts. They are joined until the
						// part flagged as last completes the answer.
						text.append( data );
						if( last )
						{
							answer.complete( text.toString() );
						}
						// The listener must ask for each further message; without this request no
						// later onText call would be made.
						socket.request( 1 );
						return null;
					}
				} ).join();
		// join waits until the message has been sent, so the timeout below counts only the wait
		// for the answer.
		webSocket.sendText( message, true ).join();
		try
		{
			// Only a timeout maps to null. Any other failure of the future propagates to the test.
			return new ObjectMapper().readTree( answer.get( seconds, TimeUnit.SECONDS ) );
		}
		catch( TimeoutException e )
		{
			return null;
		}
		finally
		{
			// abort drops the connection without a closing handshake, on every path out of the
			// method.
			webSocket.abort();
		}
	}

	public static JsonNode send( String message ) throws Exception
	{
		// The call uses a 60-second wait and starts the agent first if needed.
		return send( agentPort(), message, 60 );
	}

	/**
	 * A one-page PDF with the given text.
	 */
	public static byte[] pdf( String text ) throws IOException
	{
		try( PDDocument document = new PDDocument() )
		{
			PDPage page = new PDPage();
			document.addPage( page );
			try( PDPageContentStream contents = new PDPageContentStream( document, page ) )
			{
				contents.beginText();
				contents.setFont( PDType1Font.HELVETICA, 20 );
				// The offset places the text one inch from the left and near the top of PDFBox's
				// default Letter page.
				contents.newLineAtOffset( 72, 700 );
				contents.showText( text );
				contents.endText();
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			document.save( bytes );
			return bytes.toByteArray();
		}
	}

	/**
	 * What a command prints, standard error included.
	 */
	public static String run( String... command ) throws Exception
	{
		Process process = new ProcessBuilder( command ).redirectErrorStream( true ).start();
		// All output is read before waitFor, so a full pipe cannot block the child process.
		String output = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
		process.waitFor();
		return output;
	}

	/**
	 * Asserts that pdfsig finds one valid signature of the test signer over the whole file.
	 */
	public static void assertSignedPdf( Path pdf ) throws Exception
	{
		String report = run( "pdfsig", pdf.toString() );
		// Each of the three lines must appear in the report, or the assertion fails naming the
		// first one missing.
		for( String expected : new String[] { "Signer Certificate Common Name: JUAN PEREZ", "Total document signed",
				"Signature Validation: Signature is Valid." } )
		{
			if( !report.contains( expected ) )
			{
				throw new AssertionError( "pdfsig " + pdf + ": no \"" + expected + "\" in\n" + report );
			}
		}
	}

	/**
	 * Asserts that xmlsec1 verifies the XAdES signature of the file with the test CA as trust anchor.
	 */
	public static void assertSignedXml( Path xml, String idElement ) throws Exception
	{
		// The --id-attr options tell xmlsec1 which elements carry Id attributes, so that the
		// signature's references to them resolve. idElement adds the element the document itself
		// signs.
		String report = run( "xmlsec1", "--verify", "--trusted-pem", TOKEN.resolve( "ca.pem" ).toString(),
				"--id-attr:Id", "http://uri.etsi.org/01903/v1.3.2#:SignedProperties", "--id-attr:Id", idElement,
				"--id-attr:Id", "http://www.w3.org/2000/09/xmldsig#:Object",
				"--id-attr:Id", "http://www.w3.org/2000/09/xmldsig#:KeyInfo", xml.toString() );
		// The error stream is merged into the output, so a verified file is recognised by the
		// report beginning with OK.
		if( !report.startsWith( "OK" ) )
		{
			throw new AssertionError( "xmlsec1 " + xml + ":\n" + report );
		}
	}

	/**
	 * A self-signed certificate of JUAN PEREZ for a day, with these subjectAltNames if any.
	 */
	public static X509Certificate selfSigned( KeyPair keys, GeneralName... alternativeNames ) throws Exception
	{
		// Subject and issuer are the same name, which makes the certificate self-signed. It has
		// serial 1 and is valid for 86400000 ms, that is 24 hours.
		X500Name subject = new X500Name( "CN=JUAN PEREZ, C=PY" );
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder( subject, BigInteger.ONE, new Date(),
				new Date( System.currentTimeMillis() + 86400000L ), subject, keys.getPublic() );
		// The extension is added, as non-critical, only when at least one name is given.
		if( alternativeNames.length > 0 )
		{
			builder.addExtension( Extension.subjectAlternativeName, false, new GeneralNames( alternativeNames ) );
		}
		return new JcaX509CertificateConverter().getCertificate(
				builder.build( new JcaContentSignerBuilder( "SHA256withRSA" ).build( keys.getPrivate() ) ) );
	}

	/**
	 * The document signed (enveloped) by the second holder that stubs/token.sh made, ANA GOMEZ.
	 */
	public static Document signedByOtherHolder( String xml ) throws Exception
	{
		X509Certificate certificate;
		try( InputStream pem = new FileInputStream( TOKEN.resolve( "other.pem" ).toFile() ) )
		{
			certificate = (X509Certificate) CertificateFactory.getInstance( "X.509" ).generateCertificate( pem );
		}
		String key = new String( Files.readAllBytes( TOKEN.resolve( "other.key" ) ), StandardCharsets.US_ASCII );
		// The regular expression strips the PEM armour lines, and the MIME decoder skips line
		// breaks. The key file must hold an unencrypted PKCS#8 key for this spec to parse it.
		PrivateKey privateKey = KeyFactory.getInstance( "RSA" ).generatePrivate( new PKCS8EncodedKeySpec(
				Base64.getMimeDecoder().decode( key.replaceAll( "-----[A-Z ]+-----", "" ) ) ) );
		return signedBy( xml, certificate, privateKey );
	}

	/**
	 * The document signed (enveloped) with this certificate and key.
	 */
	public static Document signedBy( String xml, X509Certificate certificate, PrivateKey privateKey ) throws Exception
	{
		// The XML is encoded as UTF-8 and parsed back through SignerUtils, which decodes it as
		// UTF-8.
		Document document = SignerUtils.getDocumentFromByteArray( xml.getBytes( StandardCharsets.UTF_8 ) );
		// The signature is inserted into the parsed document itself, and that same object is
		// returned.
		new XMLSigner().signXAdesEnveloped(
				new XadesBesSigningProfile( new DirectKeyingDataProvider( certificate, privateKey ) ).newSigner(), document );
		return document;
	}
}
