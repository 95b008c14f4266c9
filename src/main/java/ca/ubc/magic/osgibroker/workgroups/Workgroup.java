package ca.ubc.magic.osgibroker.workgroups;

import ca.ubc.magic.osgibroker.OSGiBrokerException;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URI;

/**
 * Base of the four workgroups: holds the host ("name:port") and client id, and sends their
 * requests to the broker. Request values go form-encoded in the query; the broker answers one
 * record a line, each line form-encoded.
 */
abstract class Workgroup {
	
	private String m_host;
	private String m_clientId;
	
	private HttpClient m_httpClient = new HttpClient();
	
	Workgroup(String host, String clientId) {
		m_host = host;
		m_clientId = clientId;
	}
	
	/**
	 * Sends the method to the broker's path with the client id and the given name/value pairs,
	 * leaving out those whose value is null, and returns the records of the answer. An answer that
	 * is not 2xx throws with its status and the broker's message; a failed connection throws with
	 * status 0.
	 */
	List<Map<String, String>> send(HttpMethodBase method, String path, String... params) throws OSGiBrokerException {
		List<NameValuePair> query = new ArrayList<NameValuePair>();
		// clientID always goes first, so every request names its client.
		query.add(new NameValuePair("clientID", m_clientId));
		// params must come in name/value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// on the last name.
		for (int i = 0; i < params.length; i += 2) {
			if (params[i + 1] != null) query.add(new NameValuePair(params[i], params[i + 1]));
		}
		
		try {
			// false marks the string as not yet escaped, so URI escapes it; the host carries no
			// scheme.
			method.setURI(new URI("http://" + m_host + "/" + path, false));
			method.setQueryString(query.toArray(new NameValuePair[query.size()]));
			int status = m_httpClient.executeMethod(method);
			// The body is read before the status check so a failing answer's message reaches the
			// exception.
			String answer = method.getResponseBodyAsString();
			// Anything outside 200-299 throws, e.g. 302 / 100 = 3.
			if (status / 100 != 2) {
				throw new OSGiBrokerException(status, answer, method.getStatusLine());
			}
			
			List<Map<String, String>> records = new ArrayList<Map<String, String>>();
			// Blank lines are skipped, so an empty answer gives an empty list.
			for (String line : answer.split("\n")) {
				if (line.isEmpty()) continue;
				Map<String, String> record = new LinkedHashMap<String, String>();
				for (String pair : line.split("&")) {
					// Limit 2 keeps any further "=" in the value; a pair with no "=" throws
					// ArrayIndexOutOfBoundsException, which is not caught here.
					String[] nameValue = pair.split("=", 2);
					record.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
				}
				records.add(record);
			}
			return records;
		} catch (IOException e) {
			throw new OSGiBrokerException(e.getMessage());
		} finally {
			// Runs on every path, throws included, so the connection never stays held.
			method.releaseConnection();
		}
	}
}
