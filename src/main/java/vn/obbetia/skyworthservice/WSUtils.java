/*
 * Calls one SOAP operation on a remote .asmx service, and builds and reads the XML strings it
 * exchanges. A caller picks a GenParams overload to wrap escaped field values in a params/item
 * document. It passes that document, with a function name, to CallExecutionEx, then hands the
 * returned text to ParserResult, which reads the first items element into a ResultItem. Errors are
 * printed, not thrown: the call returns "" on failure. The parser returns null for empty text, or
 * a blank ResultItem when the text does not parse.
 */
package vn.obbetia.skyworthservice;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WSUtils {

	/**
	 * Sends funcName and xmlParams as the two request properties and returns the response
	 * primitive as text. Any exception, whether a network failure or a reply that is not a
	 * SoapPrimitive, is printed and leaves the result "".
	 */
	public static String CallExecutionEx(String funcName, String xmlParams){
		String result = "";
		
		try {
			String NAMESPACE = "http://service.example/";
			String METHOD_NAME = "CallExecutionEx";
			String SOAP_ACTION = NAMESPACE + METHOD_NAME;
			String URL = "http://ws.service.example/ServiceMain.asmx?WSDL";

			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("funcName", funcName);
			request.addProperty("xmlParams", xmlParams);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// ksoap2's .NET mode shapes the envelope the way an ASP.NET .asmx endpoint expects.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE httpTransport = new HttpTransportSE(URL);
			httpTransport.call(SOAP_ACTION, envelope);

			// A complex object in the reply makes this cast throw, which the catch turns into an
			// empty result.
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			result = response.toString();
			
		} catch (Exception e) {
            e.printStackTrace();
        }
		
		return result;
	}
	
	// Escapes markup characters so that field values cannot break the XML structure
	private static String escapeXml(String value){
		// String.valueOf turns null into the text "null". The ampersand must be replaced first, or
		// the & in the later &lt; and &gt; would be escaped again: "a&<" becomes "a&amp;&lt;".
		// Quotes are left as they are, since values only go into element text.
		String text = String.valueOf(value);
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * For example, serial "A<1" gives "<params><item><SERIAL>A&lt;1</SERIAL></item></params>".
	 */
	public static String GenParams(String serial){
		String params = "<params>";
		params += "<item>";			
		params += "<SERIAL>" + escapeXml(serial) + "</SERIAL>";
		params += "</item></params>";
		return params;
	}
	
	public static String GenParams(String serial, String customer, String phoneNumber, String address){
		String params = "<params>";
		params += "<item>";
		params += "<SERIAL>" + escapeXml(serial) + "</SERIAL>";
		params += "<FULLNAME>" + escapeXml(customer) + "</FULLNAME>";
		params += "<PHONENUMBER>" + escapeXml(phoneNumber) + "</PHONENUMBER>";
		params += "<ADDRESS>" + escapeXml(address) + "</ADDRESS>";
		params += "</item></params>";
		return params;
	}
	
	/**
	 * The status argument fills the STATUS tag, and every value passes through escapeXml in the
	 * fixed tag order below.
	 */
	public static String GenParams(String serial, String model, String purchaseDate, String placePurchase, String status, 
								   String fullName, String phoneNumber, String email, String address, String note, 
								   String latitude, String longitude){
		String params = "<params>";
		params += "<item>";			
		params += "<SERIAL>" + escapeXml(serial) + "</SERIAL>";
		params += "<MODEL>" + escapeXml(model) + "</MODEL>";
		params += "<PURCHASE_DATE>" + escapeXml(purchaseDate) + "</PURCHASE_DATE>";
		params += "<PLACE_PURCHASE>" + escapeXml(placePurchase) + "</PLACE_PURCHASE>";
		params += "<STATUS>" + escapeXml(status) + "</STATUS>";
		params += "<FULLNAME>" + escapeXml(fullName) + "</FULLNAME>";
		params += "<PHONENUMBER>" + escapeXml(phoneNumber) + "</PHONENUMBER>";
		params += "<EMAIL>" + escapeXml(email) + "</EMAIL>";
		params += "<ADDRESS>" + escapeXml(address) + "</ADDRESS>";
		params += "<NOTE>" + escapeXml(note) + "</NOTE>";
		params += "<LATITUDE>" + escapeXml(latitude) + "</LATITUDE>";
		params += "<LONGITUDE>" + escapeXml(longitude) + "</LONGITUDE>";
		params += "</item></params>";
		return params;
	}
	
	public static ResultItem ParserResult(String xmlResult){
		// Needs non-null input; the empty string that CallExecutionEx returns on failure yields
		// null here.
		if (xmlResult.isEmpty())
			return null;
		
		Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Refuse DOCTYPE declarations so external entities are never resolved
        try {
            // If the parser does not support this feature, the exception is printed and parsing
            // continues without it.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            // The text is parsed as UTF-8 bytes. A parse error leaves doc null, so the method
            // returns an empty ResultItem rather than null.
            doc = db.parse(new InputSource(new ByteArrayInputStream(xmlResult.getBytes("utf-8"))));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (Exception e) {
			e.printStackTrace();
		}
        
        ResultItem result = new ResultItem();
        if (doc != null)
            try {
                NodeList nodeList;
                Node node;
                
                Element el;
                // Lists items elements in document order; only the first one is read, because of
                // the break below.
                nodeList = doc.getElementsByTagName("items");
                
                for (int i = 0; i < nodeList.getLength(); i++) {
                    node = nodeList.item(i);

                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                    	el = (Element) nodeList.item(i);
                    	
                    	result.setCode(getValue("returncode", el));
                    	result.setKey(getValue("key", el));
                    	result.setActivatedDate(getValue("activateddate", el));
                    	result.setExpireddate(getValue("expireddate", el));
                    	result.setMessage(getValue("message", el));
                    	
                    	break;
                    }
                }
                
            }catch (Exception ex) { 
            	ex.printStackTrace();
            }
        return result;   
	}
	
	private static String getValue(String tagName, Element element) {
		String strValue = "";
	    // Only the first descendant with this tag counts, and only its first child's value is
	    // used, so <key>AB12</key> gives "AB12". A missing tag or an empty element leaves "".
	    Node tag = element.getElementsByTagName(tagName).item(0);
	    NodeList nodeList = tag == null ? null : tag.getChildNodes();
	    if (nodeList != null) {
	        Node node = nodeList.item(0);
	        if (node != null)
	        	strValue = strValue + node.getNodeValue();
	    }
	
	    return strValue;
	}
}
