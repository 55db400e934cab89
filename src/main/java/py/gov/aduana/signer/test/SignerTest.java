/*
 * Manual entry point that builds a PDFSigner, asks it for signer data and discards the result,
 * printing any SignerException's stack trace.
 */
package py.gov.aduana.signer.test;

import py.gov.aduana.signer.PDFSigner;
import py.gov.aduana.signer.exception.SignerException;

public class SignerTest
{
	public static void main( final String[] args )
	{
		try
		{
			final PDFSigner pdfSigner = new PDFSigner();
			pdfSigner.getSigner();
		}
		catch( final SignerException e )
		{
			e.printStackTrace();
		}
	}
}
