/*
 * Sends the subscription and event requests of one client through the base send. Every getEvents
 * form funnels into events, which turns each returned record into a TopicEvent. A topic or timeout
 * that is not given is passed as null and so left out of the query.
 */
package ca.ubc.magic.osgibroker.workgroups;

import ca.ubc.magic.osgibroker.OSGiBrokerException;

import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Subscribes the client to topics over HTTP and gets the events queued for it. A timeout, in
 * seconds, lets the broker wait that long for an event when none is queued.
 */
public class Subscriber extends Workgroup {
	
	public Subscriber(String host, String clientId) {
		super(host, clientId);
	}
	
	public void subscribeHttp(String topic, boolean autoPoll) throws OSGiBrokerException {
		subscribeHttp(topic, autoPoll, null);
	}
	
	public void subscribeHttp(String topic, boolean autoPoll, String url) throws OSGiBrokerException {
		// autoPoll goes as "true" or "false"; a null url is left out, which is what the
		// two-argument form sends.
		send(new PostMethod(), "subscription", "topic", topic, "type", "http", "autoPoll", String.valueOf(autoPoll), "url", url);
	}
	
	public void unsubscribeHttp(String topic) throws OSGiBrokerException {
		send(new DeleteMethod(), "subscription", "topic", topic);
	}
	
	public TopicEvent[] getEvents() throws OSGiBrokerException {
		return events(null, null);
	}
	
	public TopicEvent[] getEvents(String topic) throws OSGiBrokerException {
		return events(topic, null);
	}
	
	public TopicEvent[] getEvents(int timeout) throws OSGiBrokerException {
		// The timeout is in whole seconds, so 5 is sent as "5".
		return events(null, String.valueOf(timeout));
	}
	
	public TopicEvent[] getEvents(String topic, int timeout) throws OSGiBrokerException {
		return events(topic, String.valueOf(timeout));
	}
	
	private TopicEvent[] events(String topic, String timeout) throws OSGiBrokerException {
		return send(new GetMethod(), "event", "topic", topic, "timeout", timeout).stream().map(TopicEvent::new).toArray(TopicEvent[]::new);
	}
}
