/*
 * Checks XMLProcessor's queries over a small invoice: XPath text content, child element names,
 * attribute values and node lists. A bad expression, a missing file and a processor built on a
 * null Document each raise a SignerException, and their codes are checked. The last test checks
 * that XMLDocumentTagsValidator answers NO_ERROR when all listed tags are present and
 * WRONG_XML_FORMAT when one is absent.
 */
package py.gov.aduana.signer.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import py.gov.aduana.signer.exception.SignerError;
import py.gov.aduana.signer.exception.SignerException;
import py.gov.aduana.signer.xml.validator.XMLDocumentTagsValidator;

/**
 * XMLProcessor's queries over text and file sources, and XMLDocumentTagsValidator.
 */
public class XMLProcessorTest
{
	private static final String FACTURA = "<factura><cabecera><numero>001-0000123</numero><fecha>2026-12-17</fecha>"
			+ "</cabecera><item precio=\"10\">Cafe</item><item precio=\"20\">Te</item></factura>";

	@Test
	public void queriesGiveTheValuesTheDocumentHolds() throws Exception
	{
		XMLProcessor processor = new XMLProcessor( FACTURA, XMLType.XML_TEXT );
		assertEquals( "001-0000123", processor.getContent( "/factura/cabecera/numero" ) );
		// A path that matches nothing gives an empty string, not null or an exception.
		assertEquals( "", processor.getContent( "/factura/total" ) );
		assertArrayEquals( new String[] { "numero", "fecha" }, processor.getContentArray( "/factura/cabecera/*" ) );
		// XPath positions start at 1, so item[2] is the second item, whose precio is 20.
		assertEquals( "20", processor.getTagValue( "/factura/item[2]/@precio" ) );
		XMLProcessor soap = new XMLProcessor( "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:NS1=\"urn:aduana\"><SOAP-ENV:Body><NS1:numero>123</NS1:numero></SOAP-ENV:Body></SOAP-ENV:Envelope>",
				XMLType.XML_TEXT );
		// The root step is written with the prefix Envelope rather than SOAP-ENV as in the text,
		// and it still resolves to 123.
		assertEquals( "123", soap.getTagValue( "/Envelope:Envelope/SOAP-ENV:Body/NS1:numero" ) );
		assertEquals( 2, XMLProcessor.findNodes( "//item", processor.getDocument() ).getLength() );
		// getNodes searches the text passed to it, here FACTURA again; index 1 is the second item,
		// Te.
		List<Node> items = processor.getNodes( "item", FACTURA );
		assertEquals( "Te", items.get( 1 ).getTextContent() );
		// Text that does not parse gives an empty list instead of an exception.
		assertTrue( processor.getNodes( "item", "<roto>" ).isEmpty() );
		// endsWith leaves room for an XML declaration written before the serialized document.
		assertTrue( processor.documentToString().endsWith( FACTURA ) );
		SignerException badExpression = assertThrows( SignerException.class, () -> processor.getContent( "/factura[" ) );
		assertEquals( SignerError.WRONG_XML_FORMAT.getId(), badExpression.getCode() );
	}

	@Test
	public void fileSourceIsParsedAndAMissingFileIsReported() throws Exception
	{
		Path file = Files.createTempFile( "factura", ".xml" );
		Files.write( file, FACTURA.getBytes( StandardCharsets.ISO_8859_1 ) );
		assertEquals( "Cafe", new XMLProcessor( file.toString(), XMLType.XML_FILE ).getContent( "/factura/item[1]" ) );
		SignerException missing = assertThrows( SignerException.class,
				() -> new XMLProcessor( file + ".no", XMLType.XML_FILE ) );
		assertEquals( SignerError.FILE_NOT_FOUND.getId(), missing.getCode() );
		SignerException unparsed = assertThrows( SignerException.class,
				() -> new XMLProcessor( (Document) null ).documentToString() );
		assertEquals( SignerError.DATA_INTEGRITY_ERROR.getId(), unparsed.getCode() );
	}

	@Test
	public void tagsValidatorWantsEveryTag() throws Exception
	{
		assertEquals( SignerError.NO_ERROR,
				new XMLDocumentTagsValidator( FACTURA, XMLType.XML_TEXT, new String[] { "numero", "item" } ).isValid() );
		assertEquals( SignerError.WRONG_XML_FORMAT,
				new XMLDocumentTagsValidator( FACTURA, XMLType.XML_TEXT, new String[] { "numero", "total" } ).isValid() );
	}
}
