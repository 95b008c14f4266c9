/*
 * Builds the write requests of one client and hands each to the base send, which adds the client
 * id, drops null values and turns a non-2xx answer or a failed connection into an
 * OSGiBrokerException. Events and states go as a UTF-8 form body built by form, deletes carry only
 * the query, and each upload carries one file's bytes.
 */
package ca.ubc.magic.osgibroker.workgroups;

import ca.ubc.magic.osgibroker.OSGiBrokerException;

import java.io.File;
import java.net.URLConnection;
import java.util.Map;

import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Sends events on topics and sets, deletes and uploads a topic's states and contents. A null
 * receiver or excluded id is not given to the broker.
 */
public class Publisher extends Workgroup {
	
	public Publisher(String host, String clientId) {
		super(host, clientId);
	}
	
	public void sendEvent(String topic, Map<String, String> event) throws OSGiBrokerException {
		sendEvent(topic, event, null, null);
	}
	
	public void sendEvent(String topic, Map<String, String> event, String receiverId, String excludeId) throws OSGiBrokerException {
		send(form(event), "event", "topic", topic, "receiverID", receiverId, "excludeID", excludeId);
	}
	
	public void setStates(String topic, Map<String, String> states) throws OSGiBrokerException {
		send(form(states), "state", "topic", topic);
	}
	
	public void deleteStates(String topic) throws OSGiBrokerException {
		// deleteState with a null name sends this same request, because send drops the null name.
		send(new DeleteMethod(), "state", "topic", topic);
	}
	
	public void deleteState(String topic, String name) throws OSGiBrokerException {
		send(new DeleteMethod(), "state", "topic", topic, "name", name);
	}
	
	/**
	 * Uploads each file in its own request, its content type guessed from its name.
	 */
	public void uploadContents(String topic, File[] files) throws OSGiBrokerException {
		// An empty array sends nothing; if one upload throws, the loop stops there and the files
		// before it have already been sent.
		for (File file : files) {
			// Gives null for a name the JDK cannot map, such as one without a known extension;
			// notes.txt gives text/plain.
			String type = URLConnection.guessContentTypeFromName(file.getName());
			PostMethod post = new PostMethod();
			post.setRequestEntity(new FileRequestEntity(file, type != null ? type : "application/octet-stream"));
			send(post, "content", "topic", topic, "name", file.getName());
		}
	}
	
	public void deleteContents(String topic) throws OSGiBrokerException {
		send(new DeleteMethod(), "content", "topic", topic);
	}
	
	public void deleteContent(String topic, String name) throws OSGiBrokerException {
		send(new DeleteMethod(), "content", "topic", topic, "name", name);
	}
	
	private PostMethod form(Map<String, String> values) {
		PostMethod post = new PostMethod();
		// Encodes the form body as UTF-8 rather than HttpClient's default ISO-8859-1, so values
		// outside Latin-1 survive.
		post.getParams().setContentCharset("UTF-8");
		for (Map.Entry<String, String> value : values.entrySet()) {
			post.addParameter(value.getKey(), value.getValue());
		}
		return post;
	}
}
