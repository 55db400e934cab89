/*
 * Holds one certificate holder's subject data, the extra values from the subjectAltName, the
 * validity window and revocation flags, and the issuing authority's details as plain get/set
 * properties. It is the type of the signer property that SignerResponseMessage carries back in an
 * answer.
 */
package py.gov.aduana.signer.model;

/**
 * Datos del firmante de un certificado y de su entidad certificadora.
 */
public class Signer
{
	// Empty rather than null, so that XMLDocumentSignersValidator can tell a certificate without a
	// given name and take its common name instead.
	private String givenName = "";
	/**
	 * Every field except givenName starts as null, so each getter returns null for anything never
	 * set. Callers that concatenate or compare these strings must allow for that.
	 */
	private String surname;
	private String country;
	private String organization;
	private String organizationalUnit;
	private String documentType;
	private String documentNumber;
	private String personType;
	/**
	 * SignerUtils.getComplementaryData yields up to four values from the subjectAltName
	 * directoryName. These four fields have one slot for each of them, and its SAN_DOCUMENT_NUMBER
	 * value is the SERIALNUMBER attribute that sanSerialNumber is named after.
	 */
	private String sanOrganization;
	private String sanOrganizationalUnit;
	private String sanSerialNumber;
	private String sanPosition;
	/**
	 * Both ends of the validity window are kept as text and no format is checked here. Ordering
	 * them as dates needs parsing by whoever reads them.
	 */
	private String fromDate;
	private String toDate;
	/**
	 * The flags are Boolean wrappers, so null, meaning not set, stays apart from false.
	 */
	private Boolean valid;
	/**
	 * The ca fields describe the issuing authority, not the holder.
	 */
	private String caCountry;
	private String caName;
	private String caDocumentType;
	private String caDocument;
	/**
	 * verifiedRevoked and revoked are independent, and each may be null, true or false regardless
	 * of the other.
	 */
	private Boolean verifiedRevoked;
	private Boolean revoked;
	private Boolean caMIC;

	public String getGivenName()
	{
		return givenName;
	}

	public void setGivenName( String givenName )
	{
		this.givenName = givenName;
	}

	public String getSurname()
	{
		return surname;
	}

	public void setSurname( String surname )
	{
		this.surname = surname;
	}

	public String getCountry()
	{
		return country;
	}

	public void setCountry( String country )
	{
		this.country = country;
	}

	public String getOrganization()
	{
		return organization;
	}

	public void setOrganization( String organization )
	{
		this.organization = organization;
	}

	public String getOrganizationalUnit()
	{
		return organizationalUnit;
	}

	public void setOrganizationalUnit( String organizationalUnit )
	{
		this.organizationalUnit = organizationalUnit;
	}

	public String getDocumentType()
	{
		return documentType;
	}

	public void setDocumentType( String documentType )
	{
		this.documentType = documentType;
	}

	public String getDocumentNumber()
	{
		return documentNumber;
	}

	public void setDocumentNumber( String documentNumber )
	{
		this.documentNumber = documentNumber;
	}

	public String getPersonType()
	{
		return personType;
	}

	public void setPersonType( String personType )
	{
		this.personType = personType;
	}

	public String getSanOrganization()
	{
		return sanOrganization;
	}

	public void setSanOrganization( String sanOrganization )
	{
		this.sanOrganization = sanOrganization;
	}

	public String getSanOrganizationalUnit()
	{
		return sanOrganizationalUnit;
	}

	public void setSanOrganizationalUnit( String sanOrganizationalUnit )
	{
		this.sanOrganizationalUnit = sanOrganizationalUnit;
	}

	public String getSanSerialNumber()
	{
		return sanSerialNumber;
	}

	public void setSanSerialNumber( String sanSerialNumber )
	{
		this.sanSerialNumber = sanSerialNumber;
	}

	public String getSanPosition()
	{
		return sanPosition;
	}

	public void setSanPosition( String sanPosition )
	{
		this.sanPosition = sanPosition;
	}

	public String getFromDate()
	{
		return fromDate;
	}

	public void setFromDate( String fromDate )
	{
		this.fromDate = fromDate;
	}

	public String getToDate()
	{
		return toDate;
	}

	public void setToDate( String toDate )
	{
		this.toDate = toDate;
	}

	/**
	 * The getter returns the wrapper itself. An unboxing test such as if( signer.getValid() )
	 * throws NullPointerException when setValid was never called.
	 */
	public Boolean getValid()
	{
		return valid;
	}

	public void setValid( Boolean valid )
	{
		this.valid = valid;
	}

	public String getCaCountry()
	{
		return caCountry;
	}

	public void setCaCountry( String caCountry )
	{
		this.caCountry = caCountry;
	}

	public String getCaName()
	{
		return caName;
	}

	public void setCaName( String caName )
	{
		this.caName = caName;
	}

	public String getCaDocumentType()
	{
		return caDocumentType;
	}

	public void setCaDocumentType( String caDocumentType )
	{
		this.caDocumentType = caDocumentType;
	}

	public String getCaDocument()
	{
		return caDocument;
	}

	public void setCaDocument( String caDocument )
	{
		this.caDocument = caDocument;
	}

	public Boolean getVerifiedRevoked()
	{
		return verifiedRevoked;
	}

	public void setVerifiedRevoked( Boolean verifiedRevoked )
	{
		this.verifiedRevoked = verifiedRevoked;
	}

	public Boolean getRevoked()
	{
		return revoked;
	}

	public void setRevoked( Boolean revoked )
	{
		this.revoked = revoked;
	}

	public Boolean getCaMIC()
	{
		return caMIC;
	}

	public void setCaMIC( Boolean caMIC )
	{
		this.caMIC = caMIC;
	}
}
