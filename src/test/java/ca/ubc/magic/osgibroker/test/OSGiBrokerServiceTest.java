/*
 * Drives the client API end to end over HTTP against BrokerStub, which startBroker starts once for
 * the class on port 8800, the address m_service uses. Broker data lasts across the tests of one
 * run, so each test makes its own clients and uses topics no other test touches. The last test
 * runs the console driver as a child JVM with the same class path, feeds it a script on standard
 * input and checks what it prints.
 */
package ca.ubc.magic.osgibroker.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ca.ubc.magic.osgibroker.OSGiBrokerClient;
import ca.ubc.magic.osgibroker.OSGiBrokerException;
import ca.ubc.magic.osgibroker.OSGiBrokerService;
import ca.ubc.magic.osgibroker.workgroups.TopicClient;
import ca.ubc.magic.osgibroker.workgroups.TopicContent;
import ca.ubc.magic.osgibroker.workgroups.TopicEvent;
import ca.ubc.magic.osgibroker.workgroups.TopicState;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.BrokerStub;

/**
 * Runs the client API and the console driver against the broker stand-in, started in-process on
 * the driver's own host. Each test works on topics of its own.
 */
public class OSGiBrokerServiceTest {
	
	/**
	 * Gives each test a fresh folder that is deleted afterwards; the fixed file name in upload
	 * relies on that.
	 */
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();
	
	private OSGiBrokerService m_service = new OSGiBrokerService("localhost:8800");
	
	@BeforeClass
	public static void startBroker() throws Exception {
		// main returns once the server is listening on its own threads, so the tests can go on.
		BrokerStub.main(new String[] { "8800" });
	}
	
	private static String[] texts(TopicEvent[] events) {
		return Arrays.stream(events).map(event -> event.getAttribute("text")).toArray(String[]::new);
	}
	
	private File upload(OSGiBrokerClient client, String topic) throws Exception {
		// newFile fails if the name already exists, so upload can be called at most once per test.
		File file = m_folder.newFile("notes.txt");
		Files.writeString(file.toPath(), "hello");
		client.publisher().uploadContents(topic, new File[] { file });
		return file;
	}
	
	@Test
	public void eventsReachTheSubscribersTheyAreAddressedTo() throws Exception {
		OSGiBrokerClient alice = m_service.addClient("alice");
		OSGiBrokerClient bob = m_service.addClient("bob");
		alice.subscriber().subscribeHttp("news", false);
		bob.subscriber().subscribeHttp("news", true, "http://localhost/bob");
		
		alice.publisher().sendEvent("news", Map.of("text", "hi & all"));
		alice.publisher().sendEvent("news", Map.of("text", "to bob"), "bob", null);
		alice.publisher().sendEvent("news", Map.of("text", "not alice"), null, "alice");
		
		// Bob gets all three in send order: the broadcast, the one addressed to him and the one
		// that excludes only alice. The ampersand checks that values survive form encoding both
		// ways.
		assertArrayEquals(new String[] { "hi & all", "to bob", "not alice" }, texts(bob.subscriber().getEvents("news")));
		// Alice gets only the broadcast, even though her call names no topic.
		assertArrayEquals(new String[] { "hi & all" }, texts(alice.subscriber().getEvents()));
		// The call above drained bob's queue.
		assertEquals(0, bob.subscriber().getEvents().length);
	}
	
	@Test
	public void getEventsWaitsForAnEventOfItsTopic() throws Exception {
		OSGiBrokerClient dave = m_service.addClient("dave");
		OSGiBrokerClient erin = m_service.addClient("erin");
		dave.subscriber().subscribeHttp("a", false);
		dave.subscriber().subscribeHttp("b", false);
		erin.publisher().sendEvent("b", Map.of("text", "on b"));
		// Posts the a event after 300 ms, so the call below has to wait for it. An exception here
		// ends only this thread, and the assertion below then fails.
		new Thread(() -> {
			try {
				Thread.sleep(300);
				erin.publisher().sendEvent("a", Map.of("text", "on a"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		
		// Waits up to 5 seconds and returns only the a event, leaving on b queued.
		assertArrayEquals(new String[] { "on a" }, texts(dave.subscriber().getEvents("a", 5)));
		// With no topic, the queued b event comes back within the 1-second timeout.
		assertArrayEquals(new String[] { "on b" }, texts(dave.subscriber().getEvents(1)));
	}
	
	@Test
	public void unsubscribedClientGetsNoEventsAndCannotUnsubscribeAgain() throws Exception {
		OSGiBrokerClient frank = m_service.addClient("frank");
		frank.subscriber().subscribeHttp("leaving", false);
		frank.subscriber().unsubscribeHttp("leaving");
		frank.publisher().sendEvent("leaving", Map.of("text", "gone"));
		// After unsubscribing, frank's own event is not queued for him.
		assertEquals(0, frank.subscriber().getEvents().length);
		
		OSGiBrokerException e = assertThrows(OSGiBrokerException.class, () -> frank.subscriber().unsubscribeHttp("leaving"));
		// The broker's 404 status and its message text both reach the exception.
		assertEquals(404, e.getStatus());
		assertEquals("Client frank is not subscribed to leaving", e.getMessage());
	}
	
	@Test
	public void historyAndClientsKeepToTheQuerySize() throws Exception {
		OSGiBrokerClient grace = m_service.addClient("grace");
		// heidi subscribes first, so she is listed before grace.
		m_service.addClient("heidi").subscriber().subscribeHttp("log", false);
		grace.subscriber().subscribeHttp("log", false);
		for (String text : new String[] { "one", "two", "three" }) {
			grace.publisher().sendEvent("log", Map.of("text", text));
		}
		
		assertArrayEquals(new String[] { "one", "two", "three" }, texts(grace.querier().getHistory("log")));
		// A size of 2 gives the two newest events, oldest first.
		assertArrayEquals(new String[] { "two", "three" }, texts(grace.querier().getHistory("log", 2)));
		TopicClient[] clients = grace.querier().getClients("log");
		assertEquals("heidi grace http", clients[0].getClientId() + " " + clients[1].getClientId() + " " + clients[1].getType());
		assertEquals(1, grace.querier().getClients("log", 1).length);
	}
	
	@Test
	public void statesMergeCarryTheirTypeAndAreDeleted() throws Exception {
		OSGiBrokerClient ivan = m_service.addClient("ivan");
		ivan.publisher().setStates("lamp", Map.of("count", "3", "ratio", "0.5", "on", "true", "colour", "red"));
		// Only count is sent; it replaces 3, and the other three states stay.
		ivan.publisher().setStates("lamp", Map.of("count", "4"));
		
		TopicState state = ivan.querier().getState("lamp");
		assertEquals(4, state.getNameArray().length);
		assertEquals("4 integer", state.getAttribute("count").getValue() + " " + state.getAttribute("count").getType());
		// Types follow the values: 0.5 is a double, true a boolean and red a string.
		assertEquals("double boolean string", state.getAttribute("ratio").getType() + " " + state.getAttribute("on").getType() + " " + state.getAttribute("colour").getType());
		assertEquals("red", ivan.querier().getStateAttribute("lamp", "colour").getValue());
		
		ivan.publisher().deleteState("lamp", "colour");
		OSGiBrokerException e = assertThrows(OSGiBrokerException.class, () -> ivan.querier().getStateAttribute("lamp", "colour"));
		assertEquals("404; No state colour on topic lamp", e.getStatus() + "; " + e.getMessage());
		assertEquals(3, ivan.querier().getState("lamp").getNameArray().length);
		ivan.publisher().deleteStates("lamp");
		// deleteStates sends no name, so every state of the topic is removed.
		assertEquals(0, ivan.querier().getState("lamp").getNameArray().length);
	}
	
	@Test
	public void uploadedContentIsListedServedAndDeleted() throws Exception {
		OSGiBrokerClient judy = m_service.addClient("judy");
		File file = upload(judy, "docs");
		
		TopicContent content = judy.querier().getContents("docs")[0];
		// hello is 5 bytes, and the .txt name gave text/plain on upload.
		assertEquals("notes.txt 5 text/plain", content.getFileName() + " " + content.getFileSize() + " " + content.getFileContentType());
		// The listed URL is fetched directly and gives back the uploaded bytes.
		try (InputStream in = new URL(judy.querier().getContent("docs", "notes.txt").getUrl()).openStream()) {
			assertEquals("hello", new String(in.readAllBytes()));
		}
		
		judy.publisher().deleteContent("docs", "notes.txt");
		assertEquals(404, assertThrows(OSGiBrokerException.class, () -> judy.querier().getContent("docs", "notes.txt")).getStatus());
		judy.publisher().uploadContents("docs", new File[] { file });
		judy.publisher().deleteContents("docs");
		assertEquals(0, judy.querier().getContents("docs").length);
	}
	
	@Test
	public void noBrokerGivesStatusZero() {
		// Nothing listens on port 1, so the connection fails and send throws with status 0.
		OSGiBrokerClient client = new OSGiBrokerService("localhost:1").addClient("kim");
		OSGiBrokerException e = assertThrows(OSGiBrokerException.class, () -> client.subscriber().subscribeHttp("news", false));
		assertEquals(0, e.getStatus());
	}
	
	@Test
	public void driverRejectsBadInputOnceAndPrintsOneContent() throws Exception {
		// Puts notes.txt on shelf before the driver starts, so the driver can list it.
		upload(m_service.addClient("mallory"), "shelf");
		String script = "x\n2\nghost\n1\nmallory\n2\nmallory\nx\n3\n\nabc\n5\nshelf\nabc\n6\nshelf\nabc\n10\nshelf\nnotes.txt\n";
		Process driver = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), OSGiBrokerServiceDriver.class.getName()).start();
		// Closing the stream ends the driver's input after the script.
		try (OutputStream in = driver.getOutputStream()) {
			in.write(script.getBytes());
		}
		
		// Reads all output before waitFor, so the child cannot block on a full output pipe.
		String console = new String(driver.getInputStream().readAllBytes());
		assertEquals(0, driver.waitFor());
		assertTrue(console.endsWith("Goodbye!\n"));
		assertTrue(console.contains("That client does not exist."));
		// Splitting with limit -1 keeps trailing empty parts, so 5 occurrences give 6 parts and
		// the count comes out as 5.
		assertEquals(5, console.split("Invalid command.", -1).length - 1);
		assertTrue(console.contains("Client mallory successfully got contents from shelf."));
		assertTrue(console.contains("    File Name: notes.txt, File Size: 5, Type: text/plain, URL: http://localhost:8800/file?topic=shelf&name=notes.txt"));
	}
}
