/*
 * Checked exception that only wraps an underlying cause, so callers must declare or catch it.
 */
package py.gov.aduana.signer.signature.validation;

public class CertificateProccessingException
	extends Exception
{
	private static final long	serialVersionUID = 814859842830313903L;

	public CertificateProccessingException( final Throwable cause )
	{
		super( cause );
	}
}
