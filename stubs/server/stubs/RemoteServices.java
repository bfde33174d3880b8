/*
 * Stand-in for the remote services the app calls, which can't be reached here: one HTTP server on
 * 127.0.0.1 (port chosen at start) with the coupon SOAP API (ListCoupons, GetCoupon), the charging
 * SOAP API (GetAuthorizationCode, Charge), the order API (createOrder, checkOrder) and the news
 * feed, working from the data files stubs/coupons.json and stubs/feed.json. start() points
 * Variables' URLs at it. Billing: Charge answers unpaid and checkOrder "not processed" until a
 * test's own call to setCharging(true) or payOrder(code). GetCoupon sends the coupon to its
 * destination address, and answers with no coupon once MaxNrOfCoupons are issued.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welvarix.icecream.Variables;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class RemoteServices {
	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** The SMS the services would have sent, each {msisdn, text}. */
	public final List<String[]> outbox = Collections.synchronizedList(new ArrayList<String[]>());

	private final HttpServer server;
	private final String base;
	/** The data the services work from; a test may change it. */
	public final JSONObject data;
	private final Random random = new Random();
	private final Map<String, String> authorizationCodes = new ConcurrentHashMap<String, String>();
	private final Map<Integer, Integer> generatedCoupons = new ConcurrentHashMap<Integer, Integer>();
	private final Map<String, JSONObject> orders = new ConcurrentHashMap<String, JSONObject>();
	private final Set<String> paidOrders = ConcurrentHashMap.newKeySet();
	private volatile boolean charging;

	private RemoteServices() throws IOException, JSONException {
		data = new JSONObject(read("stubs/coupons.json"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/coupon", this::soap);
		server.createContext("/charging", this::soap);
		server.createContext("/createOrder", this::createOrder);
		server.createContext("/checkOrder", this::checkOrder);
		server.createContext("/feed", this::feed);
	}

	public static RemoteServices start() throws IOException, JSONException {
		RemoteServices services = new RemoteServices();
		services.server.start();
		Variables.COUPON_SOAP_URL = services.base + "/coupon";
		Variables.CHARGING_SOAP_URL = services.base + "/charging";
		Variables.CHARGINGWAP_SOAP_URL = services.base + "/charging";
		Variables.UNICORN_DOMAIN = services.base + "/";
		Variables.BLOG_JSON = services.base + "/feed";
		return services;
	}

	public void stop() {
		server.stop(0);
	}

	/** Billing: Charge takes the payment only after a test's own call sets this. */
	public void setCharging(boolean charging) {
		this.charging = charging;
	}

	/** Billing: the premium call for this order was paid. */
	public void payOrder(String code) {
		if (orders.containsKey(code)) {
			paidOrders.add(code);
		}
	}

	private static String read(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] parts = pair.split("=", 2);
			query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
					parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	private JSONObject findCoupon(String id) throws JSONException {
		JSONArray coupons = data.getJSONArray("coupons");
		for (int i = 0; i < coupons.length(); i++) {
			if (String.valueOf(coupons.getJSONObject(i).getInt("CouponId")).equals(id)) {
				return coupons.getJSONObject(i);
			}
		}
		return null;
	}

	private String newCode(int digits) {
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < digits; i++) {
			code.append(random.nextInt(10));
		}
		return code.toString();
	}

	/** Issues one coupon: its own code and a WAP link carrying it. */
	private Map<String, String> issueCoupon(JSONObject coupon) throws JSONException {
		generatedCoupons.merge(coupon.getInt("CouponId"), 1, Integer::sum);
		String code = newCode(8);
		Map<String, String> issued = new LinkedHashMap<String, String>();
		issued.put("CouponCode", code);
		issued.put("CouponWapLink", base + "/wap?c=" + code);
		issued.put("CouponName", coupon.getString("Name"));
		issued.put("CouponValue", coupon.getString("Value"));
		issued.put("CouponValueText", coupon.getString("ValueText"));
		issued.put("ValidFrom", coupon.getString("ValidFrom"));
		issued.put("ValidTo", coupon.getString("ValidTo"));
		issued.put("StatusCode", "0");
		issued.put("StatusText", "Issued");
		return issued;
	}

	// Order API

	private void createOrder(HttpExchange exchange) throws IOException {
		try {
			JSONObject coupon = findCoupon(query(exchange).get(Variables.COUPON_ID_REQUEST_PARAM_NAME));
			JSONObject json = new JSONObject();
			if (coupon == null) {
				json.put("error", "Unknown coupon");
			} else {
				String code = newCode(6);
				orders.put(code, coupon);
				json.put("premiumNumber", data.getString("premiumNumber"));
				json.put("code", code);
			}
			answer(exchange, 200, "application/json", json.toString());
		} catch (JSONException e) {
			answer(exchange, 500, "text/plain", e.getMessage());
		}
	}

	private void checkOrder(HttpExchange exchange) throws IOException {
		try {
			String code = query(exchange).get(Variables.CODE_REQUEST_PARAM_NAME);
			JSONObject json = new JSONObject();
			if (code != null && paidOrders.remove(code)) {
				json.put("success", issueCoupon(orders.remove(code)).get("CouponWapLink"));
			} else {
				json.put("error", orders.containsKey(code) ? "Order not processed" : "Unknown order");
			}
			answer(exchange, 200, "application/json", json.toString());
		} catch (JSONException e) {
			answer(exchange, 500, "text/plain", e.getMessage());
		}
	}

	// News feed

	private void feed(HttpExchange exchange) throws IOException {
		try {
			JSONObject feed = new JSONObject(read("stubs/feed.json"));
			feed.put("status", "ok");
			feed.put("totalItems", feed.getJSONArray("items").length());
			answer(exchange, 200, "application/json", feed.toString());
		} catch (JSONException e) {
			answer(exchange, 500, "text/plain", e.getMessage());
		}
	}

	// SOAP APIs

	private static String text(Element element) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < element.getChildCount(); i++) {
			if (element.getType(i) == Node.TEXT) {
				text.append(element.getText(i));
			}
		}
		return text.toString();
	}

	/** The child elements' texts, by name. */
	private static Map<String, String> children(Element element) {
		Map<String, String> children = new HashMap<String, String>();
		for (int i = 0; element != null && i < element.getChildCount(); i++) {
			if (element.getType(i) == Node.ELEMENT) {
				children.put(element.getElement(i).getName(), text(element.getElement(i)));
			}
		}
		return children;
	}

	private static Element child(Element element, String name) {
		int index = element == null ? -1 : element.indexOf(null, name, 0);
		return index < 0 ? null : element.getElement(index);
	}

	private void soap(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XmlSerializer writer = new KXmlSerializer();
		String action = exchange.getRequestHeaders().getFirst("SOAPAction");
		String method = action == null ? "" : action.substring(action.lastIndexOf('/') + 1);
		try {
			KXmlParser parser = new KXmlParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(exchange.getRequestBody(), null);
			Document document = new Document();
			document.parse(parser);
			Element envelope = document.getRootElement();
			Map<String, String> auth = children(child(child(envelope, "Header"), "Authenticator"));
			Map<String, String> params = children(child(child(envelope, "Body"), method));
			JSONObject partner = data.getJSONObject("partner");

			String fault = null;
			if (!partner.getString("UserName").equals(auth.get("UserName"))
					|| !partner.getString("Password").equals(auth.get("Password"))) {
				fault = "Invalid partner credentials";
			}
			for (String name : params.keySet()) {
				if (name.endsWith("CampaignCode") && !partner.getString("CampaignCode").equals(params.get(name))) {
					fault = "Unknown campaign";
				}
			}
			boolean couponApi = exchange.getHttpContext().getPath().equals("/coupon");
			JSONObject coupon = method.equals("GetCoupon") ? findCoupon(params.get("partnercouponId")) : null;
			if (fault == null && method.equals("GetCoupon") && coupon == null) {
				fault = "Unknown coupon";
			}
			if (fault == null && !(couponApi ? method.matches("ListCoupons|GetCoupon")
					: method.matches("GetAuthorizationCode|Charge"))) {
				fault = "Unknown method " + method;
			}

			writer.setOutput(out, "UTF-8");
			writer.startDocument("UTF-8", null);
			writer.setPrefix("soap", ENV);
			writer.startTag(ENV, "Envelope");
			writer.startTag(ENV, "Body");
			if (fault != null) {
				writer.startTag(ENV, "Fault");
				element(writer, "", "faultcode", "soap:Client");
				element(writer, "", "faultstring", fault);
				writer.endTag(ENV, "Fault");
			} else {
				String ns = couponApi ? Variables.COUPON_NAMESPACE : Variables.CHARGING_NAMESPACE;
				writer.startTag(ns, method + "Response");
				writer.startTag(ns, method + "Result");
				if (method.equals("ListCoupons")) {
					listCoupons(writer, ns);
				} else if (method.equals("GetCoupon")) {
					Map<String, String> issued = Map.of("StatusCode", "1", "StatusText", "Sold out");
					if (generatedCoupons.getOrDefault(coupon.getInt("CouponId"), 0) < coupon.getInt("MaxNrOfCoupons")) {
						issued = issueCoupon(coupon);
						outbox.add(new String[] { params.get("destinationAddress"), issued.get("CouponWapLink") });
					}
					for (Map.Entry<String, String> field : issued.entrySet()) {
						element(writer, ns, field.getKey(), field.getValue());
					}
				} else if (method.equals("GetAuthorizationCode")) {
					writer.text(authorize(params));
				} else {
					writer.text(charge(params));
				}
				writer.endTag(ns, method + "Result");
				writer.endTag(ns, method + "Response");
			}
			writer.endTag(ENV, "Body");
			writer.endTag(ENV, "Envelope");
			writer.endDocument();
			answer(exchange, fault == null ? 200 : 500, "text/xml; charset=utf-8", out.toString("UTF-8"));
		} catch (Exception e) {
			answer(exchange, 400, "text/plain", String.valueOf(e));
		}
	}

	private static void element(XmlSerializer writer, String ns, String name, Object value) throws IOException {
		writer.startTag(ns, name);
		writer.text(String.valueOf(value));
		writer.endTag(ns, name);
	}

	private void listCoupons(XmlSerializer writer, String ns) throws IOException, JSONException {
		JSONArray coupons = data.getJSONArray("coupons");
		for (int i = 0; i < coupons.length(); i++) {
			JSONObject coupon = coupons.getJSONObject(i);
			writer.startTag(ns, "Coupon");
			for (String name : new String[] { "CouponId", "Name", "Value", "ValueText", "ValidTo", "ValidFrom",
					"Category", "InternalValue", "MaxNrOfCoupons", "RedeemedCoupons", "StatusCode", "StatusText" }) {
				element(writer, ns, name, coupon.get(name));
			}
			element(writer, ns, "ImageUrl", base + coupon.getString("ImageUrl"));
			element(writer, ns, "GeneratedCoupons", generatedCoupons.getOrDefault(coupon.getInt("CouponId"), 0));
			writer.startTag(ns, "Stores");
			JSONArray stores = coupon.getJSONArray("Stores");
			for (int j = 0; j < stores.length(); j++) {
				element(writer, ns, "string", stores.getString(j));
			}
			writer.endTag(ns, "Stores");
			writer.endTag(ns, "Coupon");
		}
	}

	/** The charging API's answer: a string holding a response element. */
	private static String response(String message, String sessionId, String code, boolean error) {
		return "<response><message>" + message + "</message><sessionid>" + sessionId + "</sessionid>"
				+ "<authorizationCode>" + code + "</authorizationCode><isError>" + error + "</isError></response>";
	}

	/** Makes a code for a Swedish mobile number and sends it by SMS where a template is given. */
	private String authorize(Map<String, String> params) {
		String msisdn = params.get("msisdn");
		if (msisdn == null || !msisdn.matches("467\\d{8}")) {
			return response("Invalid phone number", "", "", true);
		}
		String code = newCode(6);
		authorizationCodes.put(msisdn, code);
		String template = params.get("messageTemplate");
		if (template != null) {
			outbox.add(new String[] { msisdn, template.replace("{0}", code) });
		}
		return response("Authorization code sent", UUID.randomUUID().toString(), code, false);
	}

	private String charge(Map<String, String> params) {
		String msisdn = params.get("msisdn");
		String code = params.get("authorizationCode");
		if (code == null || !code.equals(authorizationCodes.get(msisdn))) {
			return response("Invalid authorization code", "", "", true);
		}
		if (!charging) {
			return response("The subscriber could not be charged", "", "", true);
		}
		authorizationCodes.remove(msisdn);
		return response("Charged", "", "", false);
	}
}
