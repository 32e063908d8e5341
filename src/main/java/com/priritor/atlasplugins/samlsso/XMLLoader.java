package com.priritor.atlasplugins.samlsso;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import java.io.InputStream;
import java.io.StringReader;

/**
 * Reads JAXB-annotated classes from XML, without DTDs or external entities.
 */
public final class XMLLoader {

    public static class XMLLoadFailedException extends RuntimeException {
        public XMLLoadFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static final XMLInputFactory XML_INPUT_FACTORY = XMLInputFactory.newFactory();

    static {
        XML_INPUT_FACTORY.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        XML_INPUT_FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    }

    private XMLLoader() {
    }

    public static <T> T load(String xml, Class<T> type) {
        try {
            return load(XML_INPUT_FACTORY.createXMLStreamReader(new StringReader(xml)), type);
        } catch (XMLStreamException e) {
            throw new XMLLoadFailedException("Reading " + type.getSimpleName() + " from XML failed", e);
        }
    }

    public static <T> T load(InputStream in, Class<T> type) {
        try {
            return load(XML_INPUT_FACTORY.createXMLStreamReader(in), type);
        } catch (XMLStreamException e) {
            throw new XMLLoadFailedException("Reading " + type.getSimpleName() + " from XML failed", e);
        }
    }

    private static <T> T load(XMLStreamReader reader, Class<T> type) {
        try {
            return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(reader, type).getValue();
        } catch (JAXBException e) {
            throw new XMLLoadFailedException("Reading " + type.getSimpleName() + " from XML failed", e);
        }
    }
}
