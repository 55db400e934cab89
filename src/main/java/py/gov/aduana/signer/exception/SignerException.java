/*
 * Checked exception for signer failures that carries an optional numeric code from SignerError and
 * optional additional data. Constructors taking an index prefix the text with it, so index 2.0
 * with WRONG_XML_FORMAT gives "2.0-- El formato XML es incorrecto"; the index must be non-null.
 * getMessage substitutes %1 with the additional data.
 */
package py.gov.aduana.signer.exception;

public class SignerException extends Exception
{

    private static final long serialVersionUID = 71248889693567069L;

    private Integer code;
	private String additionalData;
	
	public SignerException(String message, Double index) {
		super(index.toString() + "-- " + message);
	}

	public SignerException(Integer code) {
		this.code = code;
	}
	
	public SignerException(SignerError error){
		super(error.getMessage());
		this.code = error.getId();
	}
	
	public SignerException(SignerError error, Double index){
		super(index.toString() + "-- " + error.getMessage());
		this.code = error.getId();
	}
	
	public SignerException(SignerError error, String additionalData, Double index){
		super(index.toString() + "-- " + error.getMessage());
		this.code = error.getId();
		this.additionalData = additionalData;
	}

	public Integer getCode() {
		return code;
	}

	public String getMessage() {
		String currentMessage = super.getMessage();
		
		// Only the three-argument constructor sets additionalData; when it is null or empty the %1
		// marker stays.
		if(null != additionalData && !additionalData.isEmpty()){
			currentMessage = currentMessage.replace("%1", additionalData);
		}
		return currentMessage;
	}

	@Override
	public String toString() {
		return "SignerException [code=" + code + ", getMessage()=" + getMessage() + "]";
	}
	
	

	
}
