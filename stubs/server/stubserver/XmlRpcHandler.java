// Stand-in for an XML-RPC endpoint: decodes a methodCall (typed values, or untyped ones as strings), hands it to its Metodi and encodes the value returned as a methodResponse.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

class XmlRpcHandler implements HttpHandler {

	/** The methods behind an endpoint: the value to send back for a call (a fault for an unknown method). */
	interface Metodi {
		Object call(String path, String method, List<Object> params) throws Exception;
	}

	private final Metodi metodi;

	XmlRpcHandler(Metodi metodi) {
		this.metodi = metodi;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String body;
		try {
			Element call = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(StubServer.body(exchange).getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			String method = child(call, "methodName").getTextContent().trim();
			List<Object> params = new ArrayList<Object>();
			Element list = child(call, "params");
			for (Element param : children(list)) {
				params.add(decode(child(param, "value")));
			}
			body = "<params><param>" + encode(metodi.call(exchange.getRequestURI().getPath(), method, params)) + "</param></params>";
		} catch (Exception e) {
			Map<String, Object> fault = new LinkedHashMap<String, Object>();
			// Every failure gets fault code 1 here, whether the body would not parse, a tag was
			// missing or the method threw.
			fault.put("faultCode", 1);
			fault.put("faultString", String.valueOf(e));
			body = "<fault>" + encode(fault) + "</fault>";
		}
		StubServer.reply(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse>" + body + "</methodResponse>");
	}

	private static Object decode(Element value) {
		List<Element> typed = children(value);
		if (typed.isEmpty()) {
			return value.getTextContent();
		}
		Element v = typed.get(0);
		String type = v.getTagName();
		String text = v.getTextContent().trim();
		if (type.equals("string")) {
			return v.getTextContent();
		} else if (type.equals("int") || type.equals("i4")) {
			return Integer.valueOf(text);
		} else if (type.equals("i8")) {
			return Long.valueOf(text);
		} else if (type.equals("double")) {
			return Double.valueOf(text);
		} else if (type.equals("boolean")) {
			return text.equals("1");
		} else if (type.equals("struct")) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Element member : children(v)) {
				map.put(child(member, "name").getTextContent().trim(), decode(child(member, "value")));
			}
			return map;
		} else if (type.equals("array")) {
			List<Object> array = new ArrayList<Object>();
			for (Element item : children(child(v, "data"))) {
				array.add(decode(item));
			}
			return array;
		}
		// Tags this stub does not read, such as dateTime.iso8601 and base64, come back as null
		// here, while the XML-RPC spec defines both and a full endpoint decodes them into values.
		return null;
	}

	/** A value: String, Integer, Double, Boolean, Map (struct) or List (array). */
	@SuppressWarnings("unchecked")
	private static String encode(Object o) {
		StringBuilder sb = new StringBuilder("<value>");
		if (o instanceof Integer) {
			sb.append("<int>").append(o).append("</int>");
		} else if (o instanceof Double) {
			sb.append("<double>").append(o).append("</double>");
		} else if (o instanceof Boolean) {
			sb.append("<boolean>").append((Boolean) o ? 1 : 0).append("</boolean>");
		} else if (o instanceof Map) {
			sb.append("<struct>");
			for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
				sb.append("<member><name>").append(e.getKey()).append("</name>").append(encode(e.getValue())).append("</member>");
			}
			sb.append("</struct>");
		} else if (o instanceof List) {
			sb.append("<array><data>");
			for (Object item : (List<Object>) o) {
				sb.append(encode(item));
			}
			sb.append("</data></array>");
		} else if (o == null) {
			sb.append("<nil/>");
		} else {
			sb.append("<string>").append(o.toString().replace("&", "&amp;").replace("<", "&lt;")).append("</string>");
		}
		return sb.append("</value>").toString();
	}

	private static Element child(Element parent, String name) {
		for (Element e : children(parent)) {
			if (e.getTagName().equals(name)) {
				return e;
			}
		}
		throw new IllegalArgumentException("no <" + name + "> in <" + parent.getTagName() + ">");
	}

	private static List<Element> children(Element parent) {
		List<Element> result = new ArrayList<Element>();
		if (parent == null) {
			return result;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				result.add((Element) n);
			}
		}
		return result;
	}
}
