/*
 * Declares a one-method callback that receives status text as a string.
 */
package py.gov.aduana.signer.callback;

public interface SignerCallback {

	public void notifyStatus(String status);
	
}
