package py.gov.aduana.signer.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import py.gov.aduana.signer.exception.SignerError;
import py.gov.aduana.signer.exception.SignerException;

/**
 * This class allows to perform some operations over xml
 *
 */
public class XMLProcessor {

    private static final Logger log = LoggerFactory.getLogger(XMLProcessor.class);

    private String xmlDocument;
    private XMLType xmlType;
    private Document document;

    /**
     * Constructor with XML Document
     *
     * @param document XML Document
     * @throws SignerException
     */
    public XMLProcessor(Document document) throws SignerException {
        // No source text is stored, so the document must be non-null; getDocument has nothing to
        // parse from.
        this.document = document;
    }

    /**
     * Constructor with xml information
     *
     * @param xmlDocument XML source
     * @param xmlType Type of source (XML_TEXT,XML_FILE)
     * @throws SignerException
     */
    public XMLProcessor(String xmlDocument, XMLType xmlType) throws SignerException {
        this.xmlDocument = xmlDocument;
        this.xmlType = xmlType;
        // Malformed XML_TEXT input throws SAX_EXCEPTION here, as a file that cannot be parsed does.
        document = getDocument();
    }

    /**
     * Constructor with xml information
     *
     * @param xmlDocument XML source
     * @param xmlType Type of source (XML_TEXT,XML_FILE)
     * @param isNamespaceAware True if you want it to be namespace aware
     * @throws SignerException
     */
	public XMLProcessor(String xmlDocument, XMLType xmlType, Boolean isNamespaceAware) throws SignerException {
		this.xmlDocument = xmlDocument;
		this.xmlType = xmlType;
		document = getDocument(isNamespaceAware);
	}

    /**
     * Set a new XML Document
     *
     * @param document
     */
    public void setDocument(Document document) {
        // Replaces the tree outright; getDocument never reparses the stored source while this
        // document is non-null.
        this.document = document;
    }

    /**
     * It brings content from a tag
     *
     * @param tagName
     * @return contents
     * @throws SignerException
     */
    public String getContent(String tagName) throws SignerException {

        String content = null;
        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xpath = xpathFactory.newXPath();
        try {
            // The argument is an XPath expression with no namespace context, so prefixed names
            // cannot be resolved.
            XPathExpression expr = xpath.compile(tagName);
            // A STRING result gives an empty string, not null, when nothing matches.
            content = (String) expr.evaluate(document, XPathConstants.STRING);
        } catch (XPathExpressionException e) {
            log.error("SIGNER ERROR " + e.getMessage());
            throw new SignerException(SignerError.WRONG_XML_FORMAT, 0d);
        }
        return content;
    }

    /**
     * Returns the names of the matched elements, not their text; other node kinds are skipped and
     * no match gives an empty array.
     */
    public String[] getContentArray(String tagName) throws SignerException {

        String[] contents = null;
        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xpath = xpathFactory.newXPath();
        List<String> tagNames = new ArrayList<>();
        try {
            XPathExpression expr = xpath.compile(tagName);
            // An expression whose result is not a node-set makes evaluate throw, which surfaces as
            // WRONG_XML_FORMAT.
            NodeList nodes = (NodeList) expr.evaluate(document, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                Node elementNode = nodes.item(i);
            	if (elementNode.getNodeType() == Node.ELEMENT_NODE) {
            		tagNames.add(elementNode.getNodeName());
            	}
            }
            contents = new String[tagNames.size()];
            int i = 0;
            for(String tagNameVar : tagNames){
            	contents[i++] = tagNameVar;
            }
        } catch (XPathExpressionException e) {
            log.error("SIGNER ERROR " + e.getMessage());
            throw new SignerException(SignerError.WRONG_XML_FORMAT, 0d);
        }
        return contents;
    }

    /**
     * Get the XML Document
     *
     * @return XML document
     * @throws SignerException
     */
    public Document getDocument() throws SignerException {
        return getDocument(true);
    }

    /**
     * Get the XML Document
     *
     * @param isNamespaceAware True if you want it to be namespace aware
     * @return XML document
     * @throws SignerException
     */
    public Document getDocument(Boolean isNamespaceAware) throws SignerException {
        // Parsing happens only while document is null, so isNamespaceAware takes effect on the
        // first parse alone; later calls return the cached tree whatever flag they pass.
        if (null == this.document) {
            // Any type other than the XML_FILE instance is parsed as text, since XMLType does not
            // override equals.
            if (xmlType.equals(XMLType.XML_FILE)) {
                document = createDocumentFromFile(xmlDocument, isNamespaceAware);
            } else {
                document = createDocumentFromText(xmlDocument, isNamespaceAware);
            }
        }
        return document;
    }

    /**
     * Keeps the parser from resolving external entities and external DTDs
     *
     * @param dbf factory to configure
     * @throws ParserConfigurationException
     */
    private static void disableExternalEntities(DocumentBuilderFactory dbf) throws ParserConfigurationException {
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // This feature name belongs to the Apache parser; a factory that does not recognise it
        // throws ParserConfigurationException.
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }

    /**
     * Create a XML document from a xml string
     *
     * @param xmlName
     * @return
     */
    private Document createDocumentFromText(String xmlName, Boolean isNamespaceAware) throws SignerException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(isNamespaceAware);
        try {
            // Features are set before newDocumentBuilder so the builder is created with them.
            disableExternalEntities(dbf);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            return builder.parse(new InputSource(new StringReader(xmlName)));

        } catch (Exception e) {
            // Any failure, including parser configuration, is reported as SAX_EXCEPTION.
            log.error("SIGNER ERROR " + e.getMessage());
            throw new SignerException(SignerError.SAX_EXCEPTION, 0d);
        }
    }

    /**
     * Create a XML document from a xml file
     *
     * @param xmlFileName
     * @return
     * @throws SignerException
     */
    private Document createDocumentFromFile(String xmlFileName, Boolean isNamespaceAware) throws SignerException {
        Document document = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(isNamespaceAware);
        try{
            disableExternalEntities(dbf);
            File file = new File(xmlFileName);
            // The bytes are decoded as ISO-8859-1 before parsing; because the parser receives
            // characters, an encoding declared inside the file has no effect.
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "ISO-8859-1")) {
                document = dbf.newDocumentBuilder().parse(new InputSource(reader));
            }
            return document;
        } catch (FileNotFoundException e) {
            log.error("SIGNER ERROR " + e.getMessage());
            throw new SignerException(SignerError.FILE_NOT_FOUND, 0d);
        } catch (SAXException e) {
            log.error("SIGNER ERROR " + e.getMessage());
            throw new SignerException(SignerError.SAX_EXCEPTION, 0d);
        } catch (IOException e) {
            log.error("SIGNER ERROR " + e.getMessage());
            throw new SignerException(SignerError.IO_EXCEPTION, 0d);
        } catch (ParserConfigurationException e) {
            log.error("SIGNER ERROR " + e.getMessage());
            throw new SignerException(SignerError.PARSE_EXCEPTION, 0d);
        }
    }

    /**
     * Convert a XML Document into a XML string
     *
     * @return XML string from a document
     * @throws SignerException
     */
    public String documentToString() throws SignerException {
        // Parsing is not attempted here; a null tree reaches the error below.
        if (null != document) {
            TransformerFactory tf = TransformerFactory.newInstance();
            try {
                Transformer transformer = tf.newTransformer();
                StringWriter writer = new StringWriter();
                // A transformer with no stylesheet copies the tree unchanged into the writer.
                transformer.transform(new DOMSource(document), new StreamResult(writer));
                return writer.getBuffer().toString();
            } catch (TransformerConfigurationException e) {
                log.error("SIGNER ERROR " + e.getMessage());
                throw new SignerException(SignerError.DATA_INTEGRITY_ERROR, 0d);
            } catch (TransformerException e) {
                log.error("SIGNER ERROR " + e.getMessage());
                throw new SignerException(SignerError.DATA_INTEGRITY_ERROR, 0d);
            }
        }
        log.error("SIGNER ERROR DOCUMENT IS NULL IN documentToString");
        throw new SignerException(SignerError.DATA_INTEGRITY_ERROR, 0d);
    }

    /**
     * It get some NODES from XML
     *
     * @param tagName Name of element to retrieve
     * @param xmlDocument XML document
     * @return list of node from XML
     */
    public List<Node> getNodes(String tagName, String xmlDocument) {
        // Parses its own argument, not the held document; parse errors are only logged, so an
        // empty list means either no match or unparsable input.
        List<Node> result = new ArrayList<>();

        DocumentBuilderFactory domFactory;
        DocumentBuilder builder;
        Document doc;

        domFactory = DocumentBuilderFactory.newInstance();
        domFactory.setNamespaceAware(true);
        try {
            disableExternalEntities(domFactory);
            builder = domFactory.newDocumentBuilder();
            doc = builder.parse(new InputSource(new StringReader(xmlDocument)));

            // Matching uses the qualified name as written, including any prefix, and returns nodes
            // in document order.
            NodeList responseList = doc.getElementsByTagName(tagName);

            for (int i = 0; i < responseList.getLength(); i++) {
                result.add(responseList.item(i));
            }
        } catch (ParserConfigurationException e) {
            log.error("SIGNER ERROR " + e.getMessage());
        } catch (SAXException e) {
            log.error("SIGNER ERROR " + e.getMessage());
        } catch (IOException e) {
            log.error("SIGNER ERROR " + e.getMessage());
        }
        return result;
    }

    /**
     * Evaluates an XPath expression against the document, using a fixed prefix mapping; NS1 and
     * NS2 take the namespaces that the document's root declares for them, or none
     *
     * @param tag XPath expression
     * @return value of the expression as text
     * @throws SignerException
     */
    public String getTagValue(String tag) throws SignerException {

        XPathFactory xpe = XPathFactory.newInstance();
        XPath xPath = xpe.newXPath();
        // The prefix mapping applies only to this XPath instance.
        xPath.setNamespaceContext(new NamespaceContext() {

            @Override
            public String getNamespaceURI(String prefix) {
                if (prefix == null) {
                    throw new NullPointerException("Null prefix");
                } else if ("Envelope".equals(prefix)) {
                    return "http://schemas.xmlsoap.org/soap/envelope/";
                } else if ("xml".equals(prefix)) {
                    return "http://www.w3.org/XML/1998/namespace";
                } else if ("SOAP-ENV".equals(prefix)) {
                    return "http://schemas.xmlsoap.org/soap/envelope/";
                } else if ("NS1".equals(prefix)) {
                    return Objects.toString(document.lookupNamespaceURI(prefix), "");
                } else if ("NS2".equals(prefix)) {
                    return Objects.toString(document.lookupNamespaceURI(prefix), "");
                }
                // Unlisted prefixes resolve to the empty string, which means no namespace.
                return "";
            }

            @Override
            public String getPrefix(String uri) {
                // Only prefix-to-URI lookup is supported.
                throw new UnsupportedOperationException();
            }

            @Override
            public Iterator<String> getPrefixes(String uri) {
                throw new UnsupportedOperationException();
            }

        });
        try {
            XPathExpression expr = xPath.compile(tag);
            // Without a return type the string value is returned; no match gives an empty string.
            return expr.evaluate(document);
        } catch (XPathExpressionException e) {
            // Expression errors map to DATA_INTEGRITY_ERROR here, unlike getContent, which reports
            // WRONG_XML_FORMAT.
            throw new SignerException(SignerError.DATA_INTEGRITY_ERROR, 0d);
        }
    }

    /**
     * Evaluates an XPath expression against the given document
     *
     * @param expression XPath expression
     * @param document XML document
     * @return matching nodes
     * @throws SignerException
     */
    public static NodeList findNodes(String expression, Document document) throws SignerException {

        // Static and without a namespace context; no match gives an empty NodeList.
        XPathFactory xpe = XPathFactory.newInstance();
        XPath xPath = xpe.newXPath();
        try {
            XPathExpression expr = xPath.compile(expression);
            return (NodeList) expr.evaluate(document, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new SignerException(SignerError.DATA_INTEGRITY_ERROR, 0d);
        }
    }

}
