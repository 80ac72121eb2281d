// Stand-in for the ksoap2 library: only the members this app calls.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HttpTransportSE {
    private static final String NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String action, SoapSerializationEnvelope envelope) throws Exception {
        SoapObject o = envelope.request;
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + NS
                + "\"><soap:Body><" + o.name + " xmlns=\"" + o.namespace + "\">";
        for (String k : o.properties.keySet()) {
            // Each value is written as its String.valueOf text and envelope.dotNet is never read,
            // so nested SoapObject values are not serialized as elements as ksoap2 does.
            String v = String.valueOf(o.properties.get(k)).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            xml += "<" + k + ">" + v + "</" + k + ">";
        }
        xml += "</" + o.name + "></soap:Body></soap:Envelope>";

        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        c.setRequestProperty("SOAPAction", "\"" + action + "\"");
        c.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
        int code = c.getResponseCode();
        Document d;
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            d = f.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new IOException("HTTP " + code + ": " + e.getMessage(), e);
        }
        Element first = child(d.getElementsByTagNameNS(NS, "Body").item(0));
        if ("Fault".equals(first.getLocalName())) {
            throw new IOException(first.getElementsByTagName("faultstring").item(0).getTextContent());
        }
        if (code >= 400) {
            throw new IOException("HTTP " + code);
        }
        Element r = child(first);
        // A fault gives a plain IOException instead of ksoap2's SoapFault, and the response is
        // always a SoapPrimitive of the first element's text.
        envelope.response = new SoapPrimitive(r.getNamespaceURI(), r.getLocalName(), r.getTextContent());
    }

    private static Element child(Node n) throws IOException {
        for (Node c = n == null ? null : n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                return (Element) c;
            }
        }
        throw new IOException("Unexpected SOAP answer");
    }
}
