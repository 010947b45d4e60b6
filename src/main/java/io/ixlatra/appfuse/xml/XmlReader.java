/*
 * Parses a string once into a namespace-aware DOM with DTD-related features switched off. Parse
 * and configuration errors both come back as IOException. close closes the string reader, so the
 * class fits try-with-resources.
 */
package io.ixlatra.appfuse.xml;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses XML text into a DOM document with DOCTYPE declarations and external entities refused.
 */
public class XmlReader implements AutoCloseable {
    private final StringReader reader;

    public XmlReader(String xml) {
        this.reader = new StringReader(xml);
    }

    /**
     * @throws IOException when the text cannot be read or is not well-formed XML
     */
    public Document readAll() throws IOException {
        try {
            // The reader is consumed here, so readAll is meant to be called once per instance.
            return newBuilder().parse(new InputSource(reader));
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Failed to parse XML: " + e.getMessage(), e);
        }
    }

    private static DocumentBuilder newBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness keeps prefixes and namespace URIs on elements and attributes.
        factory.setNamespaceAware(true);
        // With this feature any DOCTYPE in the input makes parse throw, which readAll reports as
        // an IOException.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(null);
        return builder;
    }

    @Override
    public void close() {
        reader.close();
    }
}
