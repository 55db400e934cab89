/*
 * Checks that an XML document contains at least one element for each tag name given at
 * construction. isValid looks up every name with getElementsByTagName and returns WRONG_XML_FORMAT
 * if any name has no match, otherwise NO_ERROR.
 */
package py.gov.aduana.signer.xml.validator;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import py.gov.aduana.signer.exception.SignerError;
import py.gov.aduana.signer.exception.SignerException;
import py.gov.aduana.signer.xml.XMLType;

public class XMLDocumentTagsValidator extends XMLDocumentValidator
{
	private String[] tags;
	
	public XMLDocumentTagsValidator(Document document, String[] tags)
	{
		super(document);
		
		this.tags = tags;
	}

	public XMLDocumentTagsValidator(String xmlDocument, XMLType xmlType, String[] tags)
	{
		super(xmlDocument, xmlType);
		
		this.tags = tags;
	}

	public SignerError isValid() throws SignerException
	{
		
		SignerError signerError = SignerError.NO_ERROR;
		
		Document document = super.getDocument();
		
		if (tags != null)
		{
		
			int tagsCount = tags.length;
			
			if (tagsCount > 0)
			{
				for (int i=0; i<tagsCount; i++)
				{

					String tagName = tags[i];
					
					NodeList nodeList = document.getElementsByTagName(tagName);
					
					// The loop continues after a miss, but the result stays WRONG_XML_FORMAT; a
					// null or empty tag array always passes.
					if (nodeList.getLength() <= 0)
					{
						signerError = SignerError.WRONG_XML_FORMAT;
					}
				}
			}
		}
		
		return signerError;
	}
}
