/*
 * The answer to one request: name and value for the result, errorCode and errorMessage for a
 * failure, and the holder's certificate data as a Signer.
 */
package py.gov.aduana.signer.model;

/**
 * Respuesta JSON del firmador.
 */
public class SignerResponseMessage
{
	private String name;
	private String value;
	/**
	 * The code is an Integer, so an unset code reads as null rather than 0.
	 */
	private Integer errorCode;
	private String errorMessage;
	private Signer signer;

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}

	public Integer getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode( Integer errorCode )
	{
		this.errorCode = errorCode;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage( String errorMessage )
	{
		this.errorMessage = errorMessage;
	}

	public Signer getSigner()
	{
		return signer;
	}

	public void setSigner( Signer signer )
	{
		this.signer = signer;
	}
}
