/*
 * Common base for the XML validators: it holds either a ready DOM document or the raw XML text
 * with its type, and parses the text into a document on first request. Subclasses implement
 * isValid and read the document through getDocument.
 */
package py.gov.aduana.signer.xml.validator;

import org.w3c.dom.Document;

import py.gov.aduana.signer.exception.SignerError;
import py.gov.aduana.signer.exception.SignerException;
import py.gov.aduana.signer.xml.XMLProcessor;
import py.gov.aduana.signer.xml.XMLType;

public abstract class XMLDocumentValidator
{
    private String xmlDocument;

    private XMLType xmlType;

    private Document document = null;

    public Document getDocument() throws SignerException
    {
        // Parsing happens at most once, and later calls reuse the cached document; a document
        // passed to the constructor is never reparsed.
        if (null == document)
        {
            XMLProcessor xmlProcessor = new XMLProcessor(xmlDocument, xmlType);

            document = xmlProcessor.getDocument();
        }

        return document;
    }

    public abstract SignerError isValid() throws SignerException;

    public XMLDocumentValidator(Document document)
    {
        this.document = document;
    }

    public XMLDocumentValidator(String xmlDocument, XMLType xmlType)
    {
        this.xmlDocument = xmlDocument;
        this.xmlType = xmlType;
    }
}
