// Stand-in for the outside component library: XML helpers for saving and loading layouts.
package com.jidesoft.swing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class PersistenceUtils {
    public static String getDefaultXmlEncoding() {
        return "UTF-8";
    }

    public static void saveXMLDocumentToFile(Document document, String fileName, String encoding) throws IOException {
        try (OutputStream out = new FileOutputStream(fileName)) {
            saveXMLDocumentToStream(document, out, encoding);
        }
    }

    /**
     * Writes the document, indented, in the given encoding. The stream is flushed but left open.
     */
    public static void saveXMLDocumentToStream(Document document, OutputStream out, String encoding) throws IOException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(out));
        }
        catch (TransformerException e) {
            throw new IOException("Failed to write the XML document", e);
        }
        out.flush();
    }

    public static Document getDocument(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }

    public static Document getDocument(String fileName) throws ParserConfigurationException, SAXException, IOException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName));
    }

    /**
     * The version attribute of the first "component" element, or null when there is none.
     */
    public static String getVersion(Document document) {
        NodeList components = document.getElementsByTagName("component");
        if (components.getLength() == 0) {
            return null;
        }
        String version = ((org.w3c.dom.Element) components.item(0)).getAttribute("version");
        return version.isEmpty() ? null : version;
    }

    /**
     * Comma-separated values; "null" for a null array, "" for an empty one.
     */
    public static String intArrayToString(int[] values) {
        return values == null ? "null" : Arrays.stream(values).mapToObj(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * The inverse of {@link #intArrayToString(int[])}. Commas and whitespace both separate values;
     * empty tokens are skipped. Null and "null" give null.
     */
    public static int[] stringToIntArray(String text) {
        if (text == null || "null".equals(text.trim())) {
            return null;
        }
        return Arrays.stream(text.split("[,\\s]+")).filter(token -> !token.isEmpty()).mapToInt(Integer::parseInt).toArray();
    }
}
