/*
 * Carries one request as nullable properties: the operation and its payload in value, signing
 * options such as signatureType and detachedRootTagName, and the placement of a visible PDF
 * signature. Each property is independent, and no check here ties any of them to the operation.
 */
package py.gov.aduana.signer.model;

/**
 * Pedido JSON que envia la pagina web al firmador.
 */
public class SignerRequestMessage
{
	private String name;
	private String operation;
	private String value;
	private String signatureType;
	private String detachedRootTagName;
	private String message;
	/**
	 * The size and position fields are Integer rather than int, so a property absent from the JSON
	 * stays null. SigningService.signPdf takes x, y, width and height with these same types. It
	 * draws a visible signature only when all four are non-null, and with any one null the
	 * signature is invisible.
	 */
	private Integer width;
	private Integer height;
	private Integer padding;
	private Integer x;
	private Integer y;
	private String version;

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getOperation()
	{
		return operation;
	}

	public void setOperation( String operation )
	{
		this.operation = operation;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}

	public String getSignatureType()
	{
		return signatureType;
	}

	public void setSignatureType( String signatureType )
	{
		this.signatureType = signatureType;
	}

	public String getDetachedRootTagName()
	{
		return detachedRootTagName;
	}

	public void setDetachedRootTagName( String detachedRootTagName )
	{
		this.detachedRootTagName = detachedRootTagName;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage( String message )
	{
		this.message = message;
	}

	public Integer getWidth()
	{
		return width;
	}

	public void setWidth( Integer width )
	{
		this.width = width;
	}

	public Integer getHeight()
	{
		return height;
	}

	public void setHeight( Integer height )
	{
		this.height = height;
	}

	public Integer getPadding()
	{
		return padding;
	}

	public void setPadding( Integer padding )
	{
		this.padding = padding;
	}

	public Integer getX()
	{
		return x;
	}

	public void setX( Integer x )
	{
		this.x = x;
	}

	public Integer getY()
	{
		return y;
	}

	public void setY( Integer y )
	{
		this.y = y;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion( String version )
	{
		this.version = version;
	}
}
