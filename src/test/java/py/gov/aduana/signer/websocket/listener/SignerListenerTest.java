/*
 * Drives the agent's operations end to end over a WebSocket through AgentSupport.send: GET_SIGNER,
 * answers to bad requests, SIGN of PDF and XML documents, and local and remote batch signing. SIGN
 * requests are JSON with operation, name and a Base64 value, and answers carry errorCode, where
 * 100 is success. Some tests read and write the documents/signed and documents/unsigned folders
 * under the working directory. The remote batch test needs port 8090 free for its document
 * service.
 */
package py.gov.aduana.signer.websocket.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static py.gov.aduana.signer.AgentSupport.assertSignedPdf;
import static py.gov.aduana.signer.AgentSupport.assertSignedXml;
import static py.gov.aduana.signer.AgentSupport.pdf;
import static py.gov.aduana.signer.AgentSupport.send;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import py.gov.aduana.signer.AgentSupport;
import py.gov.aduana.signer.main.SignerHandler;

/**
 * The agent's operations, started as main starts it and reached over a real WebSocket.
 */
public class SignerListenerTest
{
	private static final String FACTURA = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<factura id=\"F1\"><numero>001-001-0000123</numero><total>150000</total></factura>";

	/**
	 * Builds the base SIGN request; callers chain put to add x, y, signatureType and others, since
	 * ObjectNode.put returns the same node.
	 */
	private static ObjectNode request( String operation, String name, byte[] value )
	{
		return new ObjectMapper().createObjectNode().put( "operation", operation ).put( "name", name )
				.put( "value", Base64.getEncoder().encodeToString( value ) );
	}

	@Test
	public void getSignerAnswersTheTokensSignerEachTime() throws Exception
	{
		// Two rounds check that a second GET_SIGNER answers the same signer data as the first.
		for( int i = 0; i < 2; i++ )
		{
			JsonNode answer = send( "{\"operation\":\"GET_SIGNER\"}" );
			assertEquals( 100, answer.get( "errorCode" ).asInt() );
			assertEquals( "OK", answer.get( "errorMessage" ).asText() );
			JsonNode signer = answer.get( "signer" );
			assertEquals( "JUAN", signer.get( "givenName" ).asText() );
			assertEquals( "PEREZ", signer.get( "surname" ).asText() );
			assertEquals( "PY", signer.get( "country" ).asText() );
			assertEquals( "PERSONA FISICA", signer.get( "organization" ).asText() );
			assertEquals( "FIRMA F2", signer.get( "organizationalUnit" ).asText() );
			assertEquals( "CI1234567", signer.get( "documentNumber" ).asText() );
		}
	}

	@Test
	public void requestErrorsAnswerTheirCodes() throws Exception
	{
		// Text that is not JSON and JSON without an operation field both answer 101; an
		// unsupported version answers 102.
		JsonNode notJson = send( "esto no es JSON" );
		assertEquals( 101, notJson.get( "errorCode" ).asInt() );
		assertEquals( "ERROR EN EL FORMATO JSON", notJson.get( "name" ).asText() );
		assertEquals( 101, send( "{\"operacion\":\"GET_SIGNER\"}" ).get( "errorCode" ).asInt() );
		assertEquals( 102, send( "{\"operation\":\"GET_SIGNER\",\"version\":\"9.0\"}" ).get( "errorCode" ).asInt() );
		// A SignerException answers its own code and message.
		JsonNode notPdf = send( request( "SIGN", "malo.pdf", "no es un PDF".getBytes() ).toString() );
		assertEquals( 6, notPdf.get( "errorCode" ).asInt() );
		assertTrue( notPdf.get( "errorMessage" ).asText().endsWith( "Error al analizar el archivo" ) );
		// A GET_SIGNER that still succeeds shows the failed requests left the agent able to
		// answer.
		assertEquals( 100, send( "{\"operation\":\"GET_SIGNER\"}" ).get( "errorCode" ).asInt() );
	}

	@Test
	public void signPdfWithAVisibleRectangle() throws Exception
	{
		// The visible rectangle is x 50, y 50, width 200, height 60, in PDF points.
		JsonNode answer = send( request( "SIGN", "carta.pdf", pdf( "Carta" ) ).put( "x", 50 ).put( "y", 50 ).put( "width", 200 ).put( "height", 60 ).toString() );
		assertEquals( 100, answer.get( "errorCode" ).asInt() );
		assertEquals( "JUAN", answer.get( "signer" ).get( "givenName" ).asText() );
		// Besides answering the signed bytes, the agent saves them to documents/signed with
		// _firmado added before the extension.
		Path saved = Paths.get( "documents/signed/carta_firmado.pdf" );
		assertSignedPdf( saved );
		byte[] completed = Base64.getDecoder().decode( answer.get( "value" ).asText() );
		try( PDDocument document = PDDocument.load( completed ) )
		{
			// The catalog must hold a DSS entry, the document security store used for long-term
			// validation data.
			assertTrue( document.getDocumentCatalog().getCOSObject().containsKey( "DSS" ) );
			PDRectangle rectangle = document.getSignatureFields().get( 0 ).getWidgets().get( 0 ).getRectangle();
			// The widget rectangle holds the lower-left and upper-right corners: 50 + 200 = 250
			// and 50 + 60 = 110.
			assertEquals( "[50.0,50.0,250.0,110.0]", rectangle.toString() );
			// The rectangle's frame is drawn on page 1: the pixel on its left edge is dark.
			BufferedImage page = new PDFRenderer( document ).renderImage( 0 );
			// renderImage(0) renders at 72 dpi, so one pixel is one point; column 50 is the left
			// edge, and row height - 80 is 80 points from the bottom, inside the 50 to 110 span.
			// The 0xFFFFFF mask drops alpha so that only a white pixel compares equal.
			assertNotEquals( 0xFFFFFF, page.getRGB( 50, page.getHeight() - 80 ) & 0xFFFFFF );
		}
	}

	@Test
	public void signPdfWithoutRectangleIsInvisible() throws Exception
	{
		JsonNode answer = send( request( "SIGN", "oficio.pdf", pdf( "Oficio" ) ).toString() );
		assertEquals( 100, answer.get( "errorCode" ).asInt() );
		Path saved = Paths.get( "documents/signed/oficio_firmado.pdf" );
		assertSignedPdf( saved );
		try( PDDocument document = PDDocument.load( saved.toFile() ) )
		{
			PDRectangle rectangle = document.getSignatureFields().get( 0 ).getWidgets().get( 0 ).getRectangle();
			// Without x, y, width and height the widget has zero area, so width times height is 0.
			assertEquals( 0f, rectangle.getWidth() * rectangle.getHeight() );
		}
	}

	@Test
	public void signXmlOfEachType() throws Exception
	{
		// Each pair is a signatureType and the tag that must open the signed text after the XML
		// declaration. That tag is factura for enveloped, ds:Signature for enveloping, and the
		// requested detachedRootTagName for detached.
		String[][] types = { { "xmlEnveloped", "factura" }, { "xmlEnveloping", "ds:Signature" },
				{ "xmlDetached", "documento" } };
		for( String[] type : types )
		{
			JsonNode answer = send( request( "SIGN", "factura.xml", FACTURA.getBytes( StandardCharsets.UTF_8 ) )
					.put( "signatureType", type[0] ).put( "detachedRootTagName", "documento" ).toString() );
			assertEquals( 100, answer.get( "errorCode" ).asInt(), type[0] );
			String signed = new String( Base64.getDecoder().decode( answer.get( "value" ).asText() ), StandardCharsets.UTF_8 );
			// [ >] makes the tag name end there, so a longer name that merely starts the same way
			// does not match.
			assertTrue( signed.matches( "(?s)<\\?xml[^>]*>\\s*<" + type[1] + "[ >].*" ), type[0] + ": " + signed );
			assertTrue( signed.contains( "<xades:SignedProperties" ), signed );
			Path file = Files.createTempFile( type[0], ".xml" );
			Files.write( file, signed.getBytes( StandardCharsets.UTF_8 ) );
			assertSignedXml( file, "factura" );
		}
		ObjectNode unknownType = request( "SIGN", "factura.xml", FACTURA.getBytes( StandardCharsets.UTF_8 ) );
		// An unknown signatureType and XML that does not parse must both fail, with any code other
		// than 100.
		assertNotEquals( 100, send( unknownType.put( "signatureType", "xmlOtro" ).toString() ).get( "errorCode" ).asInt() );
		ObjectNode malformed = request( "SIGN", "factura.xml", "<factura>".getBytes() );
		assertNotEquals( 100, send( malformed.put( "signatureType", "xmlEnveloped" ).toString() ).get( "errorCode" ).asInt() );
	}

	@Test
	public void signLocalBatchSignsEveryFileOfTheFolder() throws Exception
	{
		AgentSupport.agentPort();
		File unsigned = new File( "documents/unsigned" );
		// The folder is emptied so the batch holds just the two PDFs written next; unlike SIGN,
		// their signed copies keep the same file names.
		FileUtils.cleanDirectory( unsigned );
		Files.write( new File( unsigned, "uno.pdf" ).toPath(), pdf( "Uno" ) );
		Files.write( new File( unsigned, "dos.pdf" ).toPath(), pdf( "Dos" ) );
		assertEquals( 100, send( "{\"operation\":\"SIGN_LOCAL_BATCH\"}" ).get( "errorCode" ).asInt() );
		assertSignedPdf( Paths.get( "documents/signed/uno.pdf" ) );
		assertSignedPdf( Paths.get( "documents/signed/dos.pdf" ) );

		// A folder that is missing answers an error, not OK and not silence.
		File signed = new File( "documents/signed" );
		File aside = new File( "documents/signed.aparte" );
		// renameTo answers false when the move fails, so the test stops before it depends on a
		// folder that is still in place.
		assertTrue( signed.renameTo( aside ) );
		try
		{
			assertEquals( 101, send( "{\"operation\":\"SIGN_LOCAL_BATCH\"}" ).get( "errorCode" ).asInt() );
		}
		finally
		{
			assertTrue( aside.renameTo( signed ) );
		}
	}

	@Test
	public void signRemoteBatchThroughTheDocumentService() throws Exception
	{
		Path input = Files.createTempDirectory( "remotos" );
		Path output = Files.createTempDirectory( "firmados" );
		// A name with a space is among the files served, and it must come back signed under the
		// same name.
		Files.write( input.resolve( "acta 1.pdf" ), pdf( "Acta" ) );
		Files.write( input.resolve( "nota.pdf" ), pdf( "Nota" ) );
		// The document service runs as a single-file Java source program, given the input and
		// output folders; inheritIO sends its output to this test's console.
		Process service = new ProcessBuilder( Paths.get( System.getProperty( "java.home" ), "bin", "java" ).toString(),
				"stubs/DocumentService.java", input.toString(), output.toString() ).inheritIO().start();
		try
		{
			// Waits up to 300 rounds for port 8090 to open, each round costing up to the 200 check
			// timeout plus a 100 ms sleep.
			for( int i = 0; i < 300 && !SignerHandler.isPortOpen( "127.0.0.1", 8090, 200 ); i++ )
			{
				Thread.sleep( 100 );
			}
			assertEquals( 100, send( "{\"operation\":\"SIGN_REMOTE_BATCH\"}" ).get( "errorCode" ).asInt() );
			assertSignedPdf( output.resolve( "acta 1.pdf" ) );
			assertSignedPdf( output.resolve( "nota.pdf" ) );
		}
		finally
		{
			service.destroy();
			// waitFor ensures the process has exited, and so let go of port 8090, before the
			// refusing server binds it below.
			service.waitFor();
		}
		// With the service stopped, nothing listens on 8090 and the remote batch answers 101.
		assertEquals( 101, send( "{\"operation\":\"SIGN_REMOTE_BATCH\"}" ).get( "errorCode" ).asInt() );

		// A service that lists and serves a document but refuses the signed one.
		HttpServer refusing = HttpServer.create( new InetSocketAddress( "127.0.0.1", 8090 ), 0 );
		refusing.createContext( "/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// A path ending in getDocumentsList answers a one-file list and getDocumentPdf answers
			// a PDF. Any other path, such as the upload of the signed file, gets an empty body.
			byte[] body = path.endsWith( "getDocumentsList" ) ? "[{\"fileName\":\"nota.pdf\"}]".getBytes()
					: path.endsWith( "getDocumentPdf" ) ? pdf( "Nota" ) : new byte[0];
			// The request body is read in full before answering, so the client's upload is
			// consumed whatever the path.
			exchange.getRequestBody().readAllBytes();
			// An empty body answers 500 with length -1, which tells HttpServer that no body
			// follows; the agent's error message must end with that status.
			exchange.sendResponseHeaders( body.length > 0 ? 200 : 500, body.length > 0 ? body.length : -1 );
			exchange.getResponseBody().write( body );
			exchange.close();
		} );
		refusing.start();
		try
		{
			JsonNode refused = send( "{\"operation\":\"SIGN_REMOTE_BATCH\"}" );
			assertEquals( 101, refused.get( "errorCode" ).asInt() );
			assertTrue( refused.get( "errorMessage" ).asText().endsWith( "500" ) );
		}
		finally
		{
			refusing.stop( 0 );
		}
	}
}
