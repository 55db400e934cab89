/*
 * Fixed catalogue of signer failures, each pairing a numeric id with a Spanish display message.
 * SignerException copies the id into its code and the message into its text, and a message holding
 * %1 has that marker replaced by the exception's additional data when it is read. Ids are assigned
 * by hand, not derived from declaration order, so ordinal() and getId() differ for most constants;
 * NO_ERROR, with id 100, marks the case of no failure.
 */
package py.gov.aduana.signer.exception;

public enum SignerError{

	INCORRECT_PARAMETERS(0, "Faltan par\u00c3\u00a1metros o son incorrectos"),
	SECURITY_ERROR(1, "Error de seguridad. No se ha podido desencriptar la clave y/o el mensaje."),
	WRONG_XML_FORMAT(2, "El formato XML es incorrecto"),
	DATA_INTEGRITY_ERROR(3, "Error de integridad de los datos"),
	FILE_NOT_FOUND(3, "Archivo no encontrado"),
	SAX_EXCEPTION(4, "Error al convertir archivo a documento"),
	/**
	 * The %1 marker is filled in only when the SignerException is built with non-empty additional
	 * data; otherwise the text keeps the literal %1.
	 */
	IO_EXCEPTION(5, "Error al leer el archivo %1"),
	PARSE_EXCEPTION(6, "Error al analizar el archivo"),
	DOCUMENT_NOT_SIGNED(7, "Documento no firmado"),
	WRONG_JSON_DOCUMENT(8, "El documento JSON es inv\u00c3\u00a1lido"),
	WRONG_JSON_MAPPING(9, "El mapeo del JSON es inv\u00c3\u00a1lido"),
	KEYSTORE_EXCEPTION(10, "No se pudo cargar el almacen de claves. Verifique que exista en la ubicaci\u00c3\u00b3n dada"),
	NOT_VALID_BASE64_SCHEMA(11, "El argumento no es una cadena codificada en Base 64"),
	NOT_VALID_DOCUMENT(12, "El documento no ha podido ser validado"),
	MALFORMED_URL_EXCEPTION(13, "La URL no est\u00c3\u00a1 bien formada"),
	PROPERTIES_FILE_NOT_FOUND_EXCEPTION(14, "No se encuentra el archivo de propiedades"),
	NOT_VALID_CONTENT(15, "Se ha encontrado un contenido no v\u00c3\u00a1lido en el archivo (etiqueta)"),
	NOT_VALID_ENUMERATION(16, "Un valor no corresponde con los valores permitidos"),
	NOT_VALID_COMPLEX_TYPE(17, "Un tipo de dato es incorrecto"),
	NOT_VALID_MIN_LENGTH(18, "Un dato es tiene menor longitud que la solicitada"),
	NOT_VALID_PATTERN(19, "El dato %1 no respeta el patr\u00c3\u00b3n permitido"),
	NOT_VALID_SCHEMA(20, "El documento no se corresponde con el esquema actualmente v\u00c3\u00a1lido"),
	CERTIFICATE_EXCEPTION(21, "El certificado utlizado no es v\u00c3\u00a1lido"),
	ERROR_NULL_ATTRIBUTE_TYPE(22, "El Tipo de Atributo NO puede ser nulo "),
	NOT_SUCH_ALGORITHM_EXCEPTION(23, "El algortimo utilizado no existe"),
	ERROR_NULL_ATTRIBUTE_OPERAND(24, "El Atributo usado NO puede ser nulo "),
	UNRECOVERABLE_LEY_EXCEPTION(25, "No se puede recupar la clave del certificado"),
	NOT_SIGNED_XML(26, "El documento XML no est\u00c3\u00a1 firmado"),
	SIGNATURE_ALREADY_USED(27, "La firma ya se encuentra utilizada"),
	CANNOT_ACCESS_CERTIFICATE_FACTORY(28, "No se puede acceder a la f\u00c3\u00a1brica de certificados"),
	CANNOT_PROVE_CERTIFICATE_REVOCATION(29, "No se puede probar la revocaci\u00c3\u00b3n del certificado"),
	ERROR_CLASS_NOT_FOUND(30, "Clase no encontrada %1 "),
	ERROR_CLASS_INSTANTIATION(31, "Error al tratar de instanciar la clase %1 "),
	ERROR_CLASS_ILLEGAL_ACCESS(32, "Acceso ilegal en la clase %1 "),
	WRONG_CERTIFICATE(33, "El certificado es incorrecto"),
	WRONG_KEYSTORE(34, "El almacen de claves es incorrecto"),
	/**
	 * Ids jump from 34 to 66 here; no constant in this enum uses the values in between.
	 */
	JSON_ENCODING_ERROR(66, "Error al codificar JSON"),
	ERROR_NULL_PARAMETER(67, "El par\u00c3\u00a1metro %1 no puede ser nulo"),
	
	FAILED_VALIDATION(68, "Fallo en la validaci\u00c3\u00b3n"),
	INVALID_REQUEST(69, "Requerimiento inv\u00c3\u00a1lido"),
	INTERNAL_ERROR(70, "Error interno"),
	GENERIC_ERROR(71, "Error %1"),
	MODULE_NOT_FOUND(73, "M\u00c3\u00b3dulo no encontrado"),
	ERROR_UPDATING_STATUS(74, "No se pudo actualizar el Estado"),
	
	/**
	 * NO_ERROR takes 100 while the token and connection errors below use 96 to 99, so ids are not
	 * sorted; compare constants directly or by getId, not by position.
	 */
	NO_ERROR(100, "Sin error"),
	ERROR_OBTENER_DATOS(97, "No fue posible conectarse al token. Verifique que se encuentre los drivers correctamente instalados y conectado a su puerto USB"),
	ERROR_REMOVED_TOKEN(98, "El token fue removido. Verifique que se encuentre conectado a su puerto USB"),
	ERROR_NO_CONNECTION(99, "No fue posible conectarse a internet. Por favor verifique su conexion"),
	ERROR_NO_CERTIFICATE(96, "No fue posible validar el certificado de la firma")
	
	;
	
	
	
	/**
	 * Numeric code that SignerException stores as its code and returns from getCode.
	 */
	private final int id;
	/**
	 * Returned exactly as declared, marker included; the %1 substitution happens only in
	 * SignerException.getMessage.
	 */
	private final String message;
	
	SignerError (int id, String message){
		this.id=id;
		this.message=message;
	}

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }
}
