/*
 * Signs a temporary PDF through PDFSigner by its path and checks the written result with
 * AgentSupport. It then asks for a path that does not exist and expects a SignerException. The
 * AgentSupport PIN setup runs once, before the test signs anything.
 */
package py.gov.aduana.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import py.gov.aduana.signer.exception.SignerError;
import py.gov.aduana.signer.exception.SignerException;

/**
 * PDFSigner as a library: signing a file by its name.
 */
public class PDFSignerTest
{
	@BeforeAll
	public static void answerPin()
	{
		AgentSupport.answerPinDialogs();
	}

	@Test
	public void signsAFileByNameAndReportsAMissingOne() throws Exception
	{
		Path pdf = Files.createTempFile( "carta", ".pdf" );
		Files.write( pdf, AgentSupport.pdf( "Carta" ) );
		Path signed = Files.createTempFile( "carta", "_firmado.pdf" );
		Files.write( signed, new PDFSigner().sign( pdf.toString(), null, null, null, null ) );
		AgentSupport.assertSignedPdf( signed );

		SignerException missing = assertThrows( SignerException.class,
				() -> new PDFSigner().sign( pdf + ".no", null, null, null, null ) );
		// A missing input file is reported with the KEYSTORE_EXCEPTION code, not a file-not-found
		// code, so any change to PDFSigner's error mapping shows up here.
		assertEquals( SignerError.KEYSTORE_EXCEPTION.getId(), missing.getCode() );
	}
}
