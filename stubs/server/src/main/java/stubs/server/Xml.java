// XML replies of the stand-in shop server (CDATA text), and reading of the client's local cart XML.
package stubs.server;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class Xml {

    private static final String HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    private Xml() {
    }

    /** A root element holding one element per record; an empty list gives an empty root element. */
    static String list(String root, String item, List<Map<String, String>> rows, List<String> tags) {
        StringBuilder out = new StringBuilder(HEADER).append('<').append(root).append('>');
        for (Map<String, String> row : rows) {
            fields(out, item, row, tags);
        }
        return out.append("</").append(root).append('>').toString();
    }

    /** A single record as the root element. */
    static String one(String root, Map<String, String> row, List<String> tags) {
        return fields(new StringBuilder(HEADER), root, row, tags).toString();
    }

    private static StringBuilder fields(StringBuilder out, String item, Map<String, String> row, List<String> tags) {
        out.append('<').append(item).append('>');
        for (String tag : tags) {
            String value = row.getOrDefault(tag, "");
            out.append('<').append(tag).append('>');
            if (!value.isEmpty()) {
                out.append("<![CDATA[").append(clean(value).replace("]]>", "]]]]><![CDATA[>")).append("]]>");
            }
            out.append("</").append(tag).append('>');
        }
        return out.append("</").append(item).append('>');
    }

    private static String clean(String s) {
        return s.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "");
    }

    /** The child records of an XML text (e.g. COMMAND elements of the local cart), as tag → text maps. */
    static List<Map<String, String>> parseRecords(String xml, String item) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setCoalescing(true);
        Element root = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        List<Map<String, String>> rows = new ArrayList<>();
        NodeList items = root.getElementsByTagName(item);
        for (int i = 0; i < items.getLength(); i++) {
            Map<String, String> row = new LinkedHashMap<>();
            for (Node n = items.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element e) {
                    row.put(e.getTagName(), e.getTextContent());
                }
            }
            rows.add(row);
        }
        return rows;
    }
}
