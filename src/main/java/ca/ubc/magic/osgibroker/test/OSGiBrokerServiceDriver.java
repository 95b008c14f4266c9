/*
 * Runs an interactive console that exercises the broker client API against one fixed host. main
 * builds the driver and calls run, which loops over a two-state menu. The root menu manages client
 * ids held in a single OSGiBrokerService, and selecting an existing id switches to the client
 * menu. The client menu's commands call that client's subscriber, publisher and querier, then
 * print either the result or a formatted OSGiBrokerException. The mode field and the selected
 * client are the only state the two menus share, and each prompt reads one whole line, so a blank
 * line counts as an omitted optional value.
 */
package ca.ubc.magic.osgibroker.test;

import ca.ubc.magic.osgibroker.OSGiBrokerClient;
import ca.ubc.magic.osgibroker.OSGiBrokerException;
import ca.ubc.magic.osgibroker.OSGiBrokerService;
import ca.ubc.magic.osgibroker.workgroups.TopicClient;
import ca.ubc.magic.osgibroker.workgroups.TopicContent;
import ca.ubc.magic.osgibroker.workgroups.TopicEvent;
import ca.ubc.magic.osgibroker.workgroups.TopicState;
import ca.ubc.magic.osgibroker.workgroups.TopicStateAttribute;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * As a JPanel, the driver serves as the parent component passed to the file chooser in the upload
 * command; main never places it in a window.
 */
class OSGiBrokerServiceDriver extends JPanel {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Shown by about() together with the host.
     */
    private static final String VERSION = "1.1.13";
	private static final String OSGI_BROKER_HOST = "localhost:8800";
	
	/**
	 * Values of m_mode: run sends ROOT to the root menu and IN_CLIENT to the client menu, and
	 * stops looping at TERMINATE.
	 */
	private static final int TERMINATE = -1;
	private static final int ROOT = 0;
	private static final int IN_CLIENT = 1;
	
	/**
	 * Key of the system property whose value, the platform's line ending, becomes the scanner
	 * delimiter.
	 */
	private static final String LINE_SEPARATOR = "line.separator";
	
	private int m_mode = ROOT;
	
	/**
	 * Every client added through the root menu gets this one fixed host.
	 */
	private OSGiBrokerService m_service = new OSGiBrokerService(OSGI_BROKER_HOST);
	/**
	 * Set by root option 2. The client menu uses it without null checks; that menu is only reached
	 * after a lookup that returned a non-null client.
	 */
	private OSGiBrokerClient m_currentClient = null;
	
	private Scanner m_scanner = new Scanner(System.in);
	
	private OSGiBrokerServiceDriver() {
		// Splitting on line endings makes each next() return one whole input line, spaces
		// included. A blank line comes back as an empty string, which the optional prompts test
		// with equals("").
		m_scanner.useDelimiter(System.getProperty(LINE_SEPARATOR));
	}
	
	private void run() {
	    
		about();
		
		// Loops until a handler sets TERMINATE or the input ends; a mode outside the three
		// constants would spin without reading input.
		while (m_mode != TERMINATE) {
			try {
				switch (m_mode) {
					case ROOT:
						handleRootCommand();
						break;
					case IN_CLIENT:
						handleInClientCommand();
						break;
				}
			} catch (NoSuchElementException e) {
				// A scanner read throws NoSuchElementException once standard input is exhausted,
				// so end of input ends the session the same way option 0 does.
				m_mode = TERMINATE;
			}
		}
		
		System.out.println("Goodbye!");
		// Both ways out of the loop end the JVM here with status 0.
		System.exit(0);
	}
	
	private void handleRootCommand() {
		System.out.println();
		System.out.println("1. Add Client");
		System.out.println("2. Select Client");
		System.out.println("3. List Clients");
		System.out.println("4. Remove Client");
		System.out.println("5. About");
		System.out.println("0. Exit");
		
		System.out.println();
		System.out.print("Enter a command: ");
		
		// As in the client menu, a non-numeric line is consumed and "Invalid command." printed.
		if (!m_scanner.hasNextInt()) {
			m_scanner.next();
			invalid();
			return;
		}
		
		int command = m_scanner.nextInt();
		
		switch (command) {
			case 1:
				System.out.print("Enter an id for the client: ");
				// Reusing an existing id stores a fresh client in place of the old one, because
				// the service keeps one entry per id.
				String addClientId = m_scanner.next();
				m_service.addClient(addClientId);
				System.out.println("Added client " + addClientId);
				break;
				
			case 2:
				System.out.print("Which client? ");
				String selectClientId = m_scanner.next();
				// The field is overwritten even on a miss, leaving it null. The mode stays ROOT in
				// that case, so no client command can reach the null.
				m_currentClient = m_service.getClient(selectClientId);
				if (m_currentClient != null) {
					m_mode = IN_CLIENT;
					System.out.println("Selected client " + selectClientId);
				} else {
					System.out.println("That client does not exist.");
				}
				break;
				
			case 3:
				// The ids follow the service's HashMap order and are not sorted.
				String[] clients = m_service.getClients();
				for (String client : clients) {
					System.out.println(client);
				}
				System.out.println();
				System.out.println(m_service.numClients() + " client(s) in total.");
				break;
				
			case 4:
				System.out.print("Which client? ");
				String removeClientId = m_scanner.next();
				// The confirmation prints whether or not the id was present, since removing a
				// missing key changes nothing.
				m_service.removeClient(removeClientId);
				System.out.println("Removed client " + removeClientId);
				break;
				
			case 5:
				about();
				break;
				
			case 0:
				m_mode = TERMINATE;
				break;
			// Numbers outside the menu are ignored without a message, and the menu is simply shown
			// again.
			default:
				break;
		}
	}
	
	private void handleInClientCommand() {
		System.out.println();
		System.out.println("1. Subscribe Client");
		System.out.println("2. Unsubscribe Client");
		System.out.println("3. Get Events");
		System.out.println("4. Send Event");
		System.out.println("5. Get History");
		System.out.println("6. Get Clients");
		System.out.println("7. Get States");
		System.out.println("8. Set States");
		System.out.println("9. Delete States");
		System.out.println("10. Get Contents");
		System.out.println("11. Upload Contents");
		System.out.println("12. Delete Contents");
		System.out.println("0. Back");
		
		System.out.println();
		System.out.print("Enter a command: ");
		
		// A non-numeric line is consumed, so "Invalid command." is printed once and the next
		// pass reads a new command.
		if (!m_scanner.hasNextInt()) {
			m_scanner.next();
			invalid();
			return;
		}
		
		int command = m_scanner.nextInt();
		
		switch (command) {
			case 0:
				// The selected client stays referenced, but it is only used again after root
				// option 2 selects a client anew.
				m_mode = ROOT;
				break;

			case 1:
				System.out.print("Name of topic to subscribe to: ");
				String subTopic = m_scanner.next();
				System.out.print("Auto-poll for events (y/n): ");
				boolean autoPoll = false;
				String autoPollString = m_scanner.next();
				// Only an exact lowercase "y" turns auto-polling on; any other answer, including a
				// blank line, leaves it off.
				if (autoPollString.equals("y")) autoPoll = true;
				System.out.print("Direct polling url (optional): ");
				String url = m_scanner.next();
				
				try {
					// A blank URL picks the two-argument overload; otherwise the URL is passed as
					// the third argument.
					if (url.equals("")) {
						m_currentClient.subscriber().subscribeHttp(subTopic, autoPoll);
					} else {
						m_currentClient.subscriber().subscribeHttp(subTopic, autoPoll, url);
					}
					System.out.println("Client " + m_currentClient.getClientId() + " successfully subscribed to " + subTopic + ".");
				} catch (OSGiBrokerException e) {
					System.out.println(formatError(e));
				}
				break;
				
			case 2:
				System.out.print("Name of topic to unsubscribe from: ");
				String unsubTopic = m_scanner.next();
				
				try {
					m_currentClient.subscriber().unsubscribeHttp(unsubTopic);
					System.out.println("Client " + m_currentClient.getClientId() + " successfully unsubscribed from " + unsubTopic + ".");
				} catch (OSGiBrokerException e) {
					System.out.println(formatError(e));
				}
				break;
				
			case 3:
				System.out.print("Name of topic to get events from (optional): ");
				String getEventsTopic = m_scanner.next();
				System.out.print("Get events timeout (optional): ");
				String timeout = m_scanner.next();
				
				try {
					TopicEvent[] newEvents = null;
					// The four branches cover each combination of blank and non-blank topic and
					// timeout. A non-numeric timeout prints "Invalid command.".
					if (getEventsTopic.equals("") && timeout.equals("")) {
						newEvents = m_currentClient.subscriber().getEvents();
					} else if (!getEventsTopic.equals("") && timeout.equals("")) {
						newEvents = m_currentClient.subscriber().getEvents(getEventsTopic);
					} else if (getEventsTopic.equals("") && !timeout.equals("")) {
						newEvents = m_currentClient.subscriber().getEvents(Integer.parseInt(timeout));
					} else {
						newEvents = m_currentClient.subscriber().getEvents(getEventsTopic, Integer.parseInt(timeout));
					}
					
					// The topic shown here is empty when none was entered.
					System.out.println("Client " + m_currentClient.getClientId() + " successfully got events from " + getEventsTopic + ".");
					
					// Each event is printed as a block of name and value pairs, taken from
					// getNameArray and looked up one by one with getAttribute.
					if (newEvents.length > 0) {
						for (TopicEvent event : newEvents) {
							String[] attributeNames = event.getNameArray();
							System.out.println();
							System.out.println("Event");
							for (String name : attributeNames) {
								System.out.print("    Name: " + name);
								System.out.print(", ");
								System.out.println("Value: " + event.getAttribute(name));
							}
						}
					} else {
						System.out.println();
						System.out.println("There are no new events for this client.");
					}
					
				} catch (OSGiBrokerException e) {
					System.out.println(formatError(e));
				} catch (NumberFormatException e) {
					invalid();
				}
				break;
				
			case 4:
				Map<String, String> event = new HashMap<String, String>();
				boolean oneMoreAttribute = true;
				
				System.out.print("Name of topic to send events to: ");
				String sendEventsTopic = m_scanner.next();
				System.out.print("Client id to send event to (optional): ");
				String receiverId = m_scanner.next();
				System.out.print("Client id to exclude event to (optional): ");
				String excludeId = m_scanner.next();
				
				// The body runs at least once, so every sent event has at least one attribute. A
				// repeated attribute name overwrites its earlier value in the map.
				while (oneMoreAttribute) {
					System.out.print("Attribute name: ");
					String name = m_scanner.next();
					System.out.print("Attribute value: ");
					String value = m_scanner.next();
					
					event.put(name, value);
					
					System.out.print("Another round? (y/n): ");
					String another = m_scanner.next();
					if (!another.equals("y")) oneMoreAttribute = false;
				}
				
				try {
					// Both ids blank selects the two-argument overload; otherwise a blank id is
					// passed as null. For example, receiver "c2" with no exclusion calls
					// sendEvent(topic, event, "c2", null).
					if (receiverId.equals("") && excludeId.equals("")) {
						m_currentClient.publisher().sendEvent(sendEventsTopic, event);
					} else if (!receiverId.equals("") && excludeId.equals("")) {
						m_currentClient.publisher().sendEvent(sendEventsTopic, event, receiverId, null);
					} else if (receiverId.equals("") && !excludeId.equals("")) {
						m_currentClient.publisher().sendEvent(sendEventsTopic, event, null, excludeId);
					} else {
						m_currentClient.publisher().sendEvent(sendEventsTopic, event, receiverId, excludeId);
					}
					
					System.out.println("Client " + m_currentClient.getClientId() + " successfully sent events on topic " + sendEventsTopic + ".");
				} catch (OSGiBrokerException e) {
					System.out.println(formatError(e));
				}
				break;
				
			case 5:
				System.out.print("Name of topic to get historical events from: ");
				String getEventHistoryTopic = m_scanner.next();
				System.out.print("Query size (optional): ");
				String numHistoricalEvents = m_scanner.next();
				
				try {
					TopicEvent[] historicalEvents = null;
					// A blank query size selects the overload without a size; a non-numeric size
					// prints "Invalid command.".
					if (numHistoricalEvents.equals("")) {
						historicalEvents = m_currentClient.querier().getHistory(getEventHistoryTopic);
					} else {
						historicalEvents = m_currentClient.querier().getHistory(getEventHistoryTopic, Integer.parseInt(numHistoricalEvents));
					}
					
					System.out.println("Client " + m_currentClient.getClientId() + " successfully got historical events from " + getEventHistoryTopic + ".");
					
					// An empty history prints a notice instead of event blocks, matching the Get
					// Events output.
					if (historicalEvents.length > 0) {
						for (TopicEvent historicalEvent : historicalEvents) {
							String[] attributeNames = historicalEvent.getNameArray();
							System.out.println();
							System.out.println("Event");
							for (String name : attributeNames) {
								System.out.print("    Name: " + name);
								System.out.print(", ");
								System.out.println("Value: " + historicalEvent.getAttribute(name));
							}
						}
					} else {
						System.out.println();
						System.out.println("There are no historical events for this topic.");
					}
				} catch (OSGiBrokerException e) {
					System.out.println(formatError(e));
				} catch (NumberFormatException e) {
					invalid();
				}
				break;
				
			case 6:
				System.out.print("Name of topic to get clients: ");
				String getClientsTopic = m_scanner.next();
				System.out.print("Query size (optional): ");
				String querySize = m_scanner.next();
				
				try {
					TopicClient[] topicClients = null;
					if (querySize.equals("")) {
						topicClients = m_currentClient.querier().getClients(getClientsTopic);
					} else {
						topicClients = m_currentClient.querier().getClients(getClientsTopic, Integer.parseInt(querySize));
					}
					
					System.out.println("Client " + m_currentClient.getClientId() + " successfully got clients from " + getClientsTopic + ".");
					
					System.out.println();
					System.out.println("Clients on topic " + getClientsTopic + ":");
					// Unlike events and history, an empty client list prints only the header line,
					// with no notice.
					for (TopicClient client : topicClients) {
						System.out.println("    Id: " + client.getClientId() + ", Type: " + client.getType());
					}
				} catch (OSGiBrokerException e) {
					System.out.println(formatError(e));
				} catch (NumberFormatException e) {
					invalid();
				}
				break;
				
			case 7:
				System.out.print("Name of topic to get state: ");
				String getStateTopic = m_scanner.next();
				System.out.print("Name of state attribute (optional): ");
				String getAttributeName = m_scanner.next();
				
				try {
					// A blank attribute name fetches the whole topic state. A null state prints
					// only the header, and a state with no names prints the no-states notice.
					if (getAttributeName.equals("")) {
						TopicState topicState = m_currentClient.querier().getState(getStateTopic);
						
						System.out.println("Client " + m_currentClient.getClientId() + " successfully got state from " + getStateTopic + ".");
						
						System.out.println();
						System.out.println("States on topic " + getStateTopic + ":");
						
						if (topicState != null) {
							String[] stateAttributes = topicState.getNameArray();
							if (stateAttributes.length > 0) {
								for (String attributeName : stateAttributes) {
									TopicStateAttribute attribute = topicState.getAttribute(attributeName);
									System.out.println("    State Name: " + attributeName + ", Value: " + attribute.getValue() + ", Type: " + attribute.getType());
								}
							} else {
								System.out.println();
								System.out.println("There are no states on this topic.");
							}
						}
					} else {
						// A named attribute is fetched on its own and printed from the returned
						// attribute's own name, value and type.
						TopicStateAttribute topicStateAttribute = m_currentClient.querier().getStateAttribute(getStateTopic, getAttributeName);
						
						System.out.println("Client " + m_currentClient.getClientId() + " successfully got state attribute from " + getStateTopic + ".");
						
						System.out.println();
						System.out.println("Retrieved state attribute on topic " + getStateTopic + ":");
						System.out.println("    State Name: " + topicStateAttribute.getName() + ", Value: " + topicStateAttribute.getValue() + ", Type: " + topicStateAttribute.getType());
					}
				} catch (OSGiBrokerException e) {
					System.out.println(formatError(e));
				}
				break;
			case 8:
				Map<String, String> states = new HashMap<String, String>();
				boolean oneMoreState = true;
				
				System.out.print("Name of topic to set states: ");
				String setStatesTopic = m_scanner.next();
				
				// As with event attributes, at least one state is collected, and a repeated name
				// keeps the last value entered.
				while (oneMoreState) {
					System.out.print("State name: ");
					String name = m_scanner.next();
					System.out.print("State value: ");
					String value = m_scanner.next();
					
					states.put(name, value);
					
					System.out.print("Another round? (y/n): ");
					String another = m_scanner.next();
					if (!another.equals("y")) oneMoreState = false;
				}
				
				try {
					m_currentClient.publisher().setStates(setStatesTopic, states);
					
					System.out.println("Client " + m_currentClient.getClientId() + " successfully set states for topic " + setStatesTopic + ".");
				} catch (OSGiBrokerException e) {
					System.out.println(formatError(e));
				}
				break;
			
			case 9:
				System.out.print("Name of topic to delete states: ");
				String deleteStatesTopic = m_scanner.next();
				System.out.print("Name of state to delete (optional): ");
				String deleteStateName = m_scanner.next();
				
				try {
					// A blank name calls deleteStates for the whole topic; otherwise deleteState
					// is called with that one name.
					if (deleteStateName.equals("")) {
						m_currentClient.publisher().deleteStates(deleteStatesTopic);
					} else {
						m_currentClient.publisher().deleteState(deleteStatesTopic, deleteStateName);
					}
					
					System.out.println("Client " + m_currentClient.getClientId() + " successfully deleted states for topic " + deleteStatesTopic + ".");
				} catch (OSGiBrokerException e) {
					System.out.println(formatError(e));
				}
				break;
				
			case 10:
				System.out.print("Name of topic to get contents: ");
				String getContentsTopic = m_scanner.next();
				System.out.print("Name of content (optional): ");
				String getContentName = m_scanner.next();
				
				try {
					// A blank content name lists the topic's contents, with a notice when the
					// array is empty; otherwise a single named content is fetched.
					if (getContentName.equals("")) {
						TopicContent[] topicContents = m_currentClient.querier().getContents(getContentsTopic);
						
						System.out.println("Client " + m_currentClient.getClientId() + " successfully got contents from " + getContentsTopic + ".");
						
						System.out.println();
						System.out.println("Contents on topic " + getContentsTopic + ":");
						
						if (topicContents.length > 0) {
							for (TopicContent content : topicContents) {
								System.out.println("    File Name: " + content.getFileName() + ", File Size: " + content.getFileSize() + ", Type: " + content.getFileContentType() + ", URL: " + content.getUrl());
							}
						} else {
							System.out.println();
							System.out.println("There is no content on this topic.");
						}
					} else {
						// Prints the one content as the whole-topic branch prints each.
						TopicContent content = m_currentClient.querier().getContent(getContentsTopic, getContentName);
						
						System.out.println("Client " + m_currentClient.getClientId() + " successfully got contents from " + getContentsTopic + ".");
						
						System.out.println();
						System.out.println("    File Name: " + content.getFileName() + ", File Size: " + content.getFileSize() + ", Type: " + content.getFileContentType() + ", URL: " + content.getUrl());
					}
				} catch (OSGiBrokerException e) {
					System.out.println(formatError(e));
				}
				break;
				
			case 11:
				ArrayList<File> contents = new ArrayList<File>();
				boolean oneMoreContent = true;
				
				System.out.print("Name of topic to upload contents to: ");
				String uploadContentsTopic = m_scanner.next();
				
				while (oneMoreContent) {
					System.out.println("Choose file to upload.");
					
					JFileChooser chooser = new JFileChooser("Desktop");
					
					// showOpenDialog blocks until the dialog closes. A cancelled dialog adds
					// nothing, but the loop still asks whether to continue, so the upload may be
					// sent an empty array.
					int returnVal = chooser.showOpenDialog(this);
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						contents.add(chooser.getSelectedFile());
					}
					
					System.out.print("Another round? (y/n): ");
					String another = m_scanner.next();
					if (!another.equals("y")) oneMoreContent = false;
				}
				
				try {
					m_currentClient.publisher().uploadContents(uploadContentsTopic, contents.toArray(new File[contents.size()]));
					
					System.out.println("Client " + m_currentClient.getClientId() + " successfully uploaded contents to topic " + uploadContentsTopic + ".");
				} catch (OSGiBrokerException e) {
					System.out.println(formatError(e));
				}
				break;
				
			case 12:
				System.out.print("Name of topic to delete contents: ");
				String deleteContentsTopic = m_scanner.next();
				System.out.print("Name of content to delete (optional): ");
				String deleteContentName = m_scanner.next();
				
				try {
					// A blank name calls deleteContents for the whole topic; otherwise
					// deleteContent removes just the named content.
					if (deleteContentName.equals("")) {
						m_currentClient.publisher().deleteContents(deleteContentsTopic);
					} else {
						m_currentClient.publisher().deleteContent(deleteContentsTopic, deleteContentName);
					}
					
					System.out.println("Client " + m_currentClient.getClientId() + " successfully deleted contents for topic " + deleteContentsTopic + ".");
				} catch (OSGiBrokerException e) {
					System.out.println(formatError(e));
				}
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Prints the version and the fixed host. Called once at start-up and again by root option 5.
	 */
	private void about() {
		System.out.println("OSGi Broker Java API [Version " + VERSION + "] by jdoe");
		System.out.println("Copyright (c) 2009 Example Labs.");
		System.out.println();
		System.out.println("Your host today is: " + OSGI_BROKER_HOST);
	}
	
	/**
	 * Used for non-numeric menu input and for numeric prompts that fail Integer.parseInt.
	 */
	private void invalid() {
		System.out.println("Invalid command.");
	}
	
	/**
	 * Puts the status before the message, so status 404 with message "Not found" prints "404; Not
	 * found". An exception built from a message alone shows status 0.
	 */
	private String formatError(OSGiBrokerException e) {
		return e.getStatus() + "; " + e.getMessage();
	}
	
	/**
	 * The constructor sets the scanner delimiter before run starts reading, so even the first
	 * command is read as a whole line.
	 */
	public static void main(String args[]) {
		OSGiBrokerServiceDriver driver = new OSGiBrokerServiceDriver();
		driver.run();
	}

}
