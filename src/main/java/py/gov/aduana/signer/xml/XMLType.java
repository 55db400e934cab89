package py.gov.aduana.signer.xml;

/**
 * This class is enum for simulating behavior
 *
 */
public final class XMLType {
	
	/*
	* Class Using for simulating enum:
	* -XML_TEXT: It represent XML document as text
	* -XML_FILE: It represent XML document as file
	*/
	public static final XMLType XML_TEXT = new XMLType("XML_TEXT");
	public static final XMLType XML_FILE= new XMLType("XML_FILE");
	
	//Constructor
	public XMLType(String typePar) {
		// Equality is by instance, so only the two constants above match the checks in
		// XMLProcessor.
		type = typePar;
	}
	
	private String type;
	
	 @Override
    public String toString() {
        return type;
    }
}
