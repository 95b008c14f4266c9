package ca.ubc.magic.osgibroker.workgroups;

/**
 * The executor workgroup of one client; the client API only builds it.
 */
public class Executor extends Workgroup {
	
	/**
	 * Adds nothing to Workgroup; it only carries the host and client id.
	 */
	public Executor(String host, String clientId) {
		super(host, clientId);
	}
}
