package py.gov.aduana.signer.model;

/**
 * Documento de la lista que entrega el servicio de documentos.
 */
public class SignerFile
{
	private String fileName;

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName( String fileName )
	{
		this.fileName = fileName;
	}
}
