/*
 * Stand-in for the OSGi broker server, which can't be had here: a small in-memory broker on the
 * JDK's HTTP server that answers the calls of the workgroups client. Request values come
 * form-encoded; answers are one record a line, each line form-encoded. Start it with
 * "java stubs/BrokerStub.java [port]"; it listens on localhost:8800 unless a port is given.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Executors;

public class BrokerStub implements HttpHandler {
	
	private static class Subscription {
		private String m_type;
		private String m_autoPoll;
		private String m_url;
		private List<String> m_queue = new ArrayList<String>();
	}
	
	private static class Content {
		private byte[] m_bytes;
		private String m_type;
	}
	
	// Each keyed by topic; subscriptions, states and contents then by client id or name.
	private Map<String, Map<String, Subscription>> m_subscriptions = new HashMap<String, Map<String, Subscription>>();
	private Map<String, List<String>> m_history = new HashMap<String, List<String>>();
	private Map<String, Map<String, String>> m_states = new HashMap<String, Map<String, String>>();
	private Map<String, Map<String, Content>> m_contents = new HashMap<String, Map<String, Content>>();
	
	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", args.length > 0 ? Integer.parseInt(args[0]) : 8800), 0);
		server.createContext("/", new BrokerStub());
		// A request waiting for events must not hold up the others.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Broker stand-in listening on " + server.getAddress());
	}
	
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		int status = 200;
		byte[] answer;
		try {
			answer = answer(exchange, query, body);
		} catch (NoSuchElementException e) {
			status = 404;
			answer = e.getMessage().getBytes(StandardCharsets.UTF_8);
		} catch (InterruptedException e) {
			status = 503;
			answer = new byte[0];
		}
		exchange.sendResponseHeaders(status, answer.length > 0 ? answer.length : -1);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}
	
	private synchronized byte[] answer(HttpExchange exchange, Map<String, String> query, byte[] body) throws InterruptedException {
		String topic = query.get("topic");
		String clientId = query.get("clientID");
		String name = query.get("name");
		Map<String, Subscription> subscriptions = m_subscriptions.computeIfAbsent(topic, t -> new LinkedHashMap<String, Subscription>());
		List<String> history = m_history.computeIfAbsent(topic, t -> new ArrayList<String>());
		Map<String, String> states = m_states.computeIfAbsent(topic, t -> new LinkedHashMap<String, String>());
		Map<String, Content> contents = m_contents.computeIfAbsent(topic, t -> new LinkedHashMap<String, Content>());
		List<String> lines = new ArrayList<String>();
		
		switch (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()) {
			case "POST /subscription":
				Subscription subscription = new Subscription();
				subscription.m_type = query.get("type");
				subscription.m_autoPoll = query.get("autoPoll");
				subscription.m_url = query.get("url");
				subscriptions.put(clientId, subscription);
				break;
				
			case "DELETE /subscription":
				if (subscriptions.remove(clientId) == null) throw new NoSuchElementException("Client " + clientId + " is not subscribed to " + topic);
				break;
				
			case "POST /event":
				// The event's attributes are kept as the form-encoded line they came in.
				String event = new String(body, StandardCharsets.UTF_8);
				history.add(event);
				String receiverId = query.get("receiverID");
				for (Map.Entry<String, Subscription> subscriber : subscriptions.entrySet()) {
					if ((receiverId == null || receiverId.equals(subscriber.getKey())) && !subscriber.getKey().equals(query.get("excludeID"))) {
						subscriber.getValue().m_queue.add(event);
					}
				}
				notifyAll();
				break;
				
			case "GET /event":
				long end = System.currentTimeMillis() + 1000L * Integer.parseInt(query.getOrDefault("timeout", "0"));
				while (true) {
					for (Map.Entry<String, Map<String, Subscription>> topicSubscriptions : m_subscriptions.entrySet()) {
						Subscription own = topicSubscriptions.getValue().get(clientId);
						if (own != null && (topic == null || topic.equals(topicSubscriptions.getKey()))) {
							lines.addAll(own.m_queue);
							own.m_queue.clear();
						}
					}
					long left = end - System.currentTimeMillis();
					if (!lines.isEmpty() || left <= 0) break;
					wait(left);
				}
				break;
				
			case "GET /history":
				lines.addAll(history.subList(Math.max(0, history.size() - size(query)), history.size()));
				break;
				
			case "GET /clients":
				for (Map.Entry<String, Subscription> subscriber : subscriptions.entrySet()) {
					if (lines.size() < size(query)) lines.add(line("clientID", subscriber.getKey(), "type", subscriber.getValue().m_type));
				}
				break;
				
			case "POST /state":
				states.putAll(parse(new String(body, StandardCharsets.UTF_8)));
				break;
				
			case "GET /state":
				for (Map.Entry<String, String> state : states.entrySet()) {
					if (name == null || name.equals(state.getKey())) lines.add(line("name", state.getKey(), "value", state.getValue(), "type", type(state.getValue())));
				}
				if (name != null && lines.isEmpty()) throw new NoSuchElementException("No state " + name + " on topic " + topic);
				break;
				
			case "DELETE /state":
				delete(states, name, "state", topic);
				break;
				
			case "POST /content":
				Content content = new Content();
				content.m_bytes = body;
				content.m_type = exchange.getRequestHeaders().getFirst("Content-Type");
				contents.put(name, content);
				break;
				
			case "GET /content":
				for (Map.Entry<String, Content> file : contents.entrySet()) {
					if (name == null || name.equals(file.getKey())) {
						String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/file?" + line("topic", topic, "name", file.getKey());
						lines.add(line("name", file.getKey(), "size", String.valueOf(file.getValue().m_bytes.length), "type", file.getValue().m_type, "url", url));
					}
				}
				if (name != null && lines.isEmpty()) throw new NoSuchElementException("No content " + name + " on topic " + topic);
				break;
				
			case "GET /file":
				if (!contents.containsKey(name)) throw new NoSuchElementException("No content " + name + " on topic " + topic);
				exchange.getResponseHeaders().set("Content-Type", contents.get(name).m_type);
				return contents.get(name).m_bytes;
				
			case "DELETE /content":
				delete(contents, name, "content", topic);
				break;
				
			default:
				throw new NoSuchElementException("No such request: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
		}
		return String.join("\n", lines).getBytes(StandardCharsets.UTF_8);
	}
	
	/**
	 * Deletes the named value, or all when no name is given; an unknown name answers 404.
	 */
	private static void delete(Map<String, ?> values, String name, String what, String topic) {
		if (name == null) {
			values.clear();
		} else if (values.remove(name) == null) {
			throw new NoSuchElementException("No " + what + " " + name + " on topic " + topic);
		}
	}
	
	private static int size(Map<String, String> query) {
		return query.containsKey("size") ? Integer.parseInt(query.get("size")) : Integer.MAX_VALUE;
	}
	
	private static String type(String value) {
		return value.matches("-?\\d+") ? "integer" : value.matches("-?\\d*\\.\\d+") ? "double" : value.matches("true|false") ? "boolean" : "string";
	}
	
	private static String line(String... pairs) {
		List<String> encoded = new ArrayList<String>();
		for (int i = 0; i < pairs.length; i += 2) {
			encoded.add(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8) + "=" + URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		}
		return String.join("&", encoded);
	}
	
	private static Map<String, String> parse(String form) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
			String[] nameValue = pair.split("=", 2);
			values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
		}
		return values;
	}
}
