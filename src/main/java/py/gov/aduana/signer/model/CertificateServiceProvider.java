/*
 * Holds an array of SignerAuthority entries, stored and returned as the same array reference
 * without copying.
 */
package py.gov.aduana.signer.model;

public class CertificateServiceProvider
{
	private SignerAuthority[] authorities;

    public SignerAuthority[] getAuthorities()
    {
        return authorities;
    }

    
    public void setAuthorities( SignerAuthority[] authorities )
    {
        this.authorities = authorities;
    }
	
	
}
