/*
 * Sends the read requests of one client as GETs through the base send, then wraps the records that
 * send parses from the answer, one per line, in result objects. List reads map each record to one
 * object in answer order, getState gathers all records into one TopicState, and the single-item
 * reads use only the first record.
 */
package ca.ubc.magic.osgibroker.workgroups;

import ca.ubc.magic.osgibroker.OSGiBrokerException;

import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Reads a topic's history, clients, states and contents. A query size gives at most that many
 * of the newest events, or of the clients.
 */
public class Querier extends Workgroup {
	
	public Querier(String host, String clientId) {
		super(host, clientId);
	}
	
	public TopicEvent[] getHistory(String topic) throws OSGiBrokerException {
		// An answer with no lines gives an empty array, since send skips empty lines.
		return send(new GetMethod(), "history", "topic", topic).stream().map(TopicEvent::new).toArray(TopicEvent[]::new);
	}
	
	public TopicEvent[] getHistory(String topic, int size) throws OSGiBrokerException {
		// size goes as its decimal string with no check here, so zero or a negative value reaches
		// the broker unchanged.
		return send(new GetMethod(), "history", "topic", topic, "size", String.valueOf(size)).stream().map(TopicEvent::new).toArray(TopicEvent[]::new);
	}
	
	public TopicClient[] getClients(String topic) throws OSGiBrokerException {
		return send(new GetMethod(), "clients", "topic", topic).stream().map(TopicClient::new).toArray(TopicClient[]::new);
	}
	
	public TopicClient[] getClients(String topic, int size) throws OSGiBrokerException {
		return send(new GetMethod(), "clients", "topic", topic, "size", String.valueOf(size)).stream().map(TopicClient::new).toArray(TopicClient[]::new);
	}
	
	public TopicState getState(String topic) throws OSGiBrokerException {
		return new TopicState(send(new GetMethod(), "state", "topic", topic));
	}
	
	public TopicStateAttribute getStateAttribute(String topic, String name) throws OSGiBrokerException {
		// Only the first record of the answer is read.
		return new TopicStateAttribute(send(new GetMethod(), "state", "topic", topic, "name", name).get(0));
	}
	
	public TopicContent[] getContents(String topic) throws OSGiBrokerException {
		return send(new GetMethod(), "content", "topic", topic).stream().map(TopicContent::new).toArray(TopicContent[]::new);
	}
	
	public TopicContent getContent(String topic, String name) throws OSGiBrokerException {
		return new TopicContent(send(new GetMethod(), "content", "topic", topic, "name", name).get(0));
	}
}
