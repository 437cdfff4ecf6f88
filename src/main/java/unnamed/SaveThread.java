/*
 * Calls setState with 0 on the owner from its own thread.
 */
package unnamed;

final class SaveThread extends Thread {
	private final LicenseCheck owner;
	
	
	SaveThread(final LicenseCheck owner) {
		this.owner = owner;
	}



	public final void run() {
		owner.setState((byte) 0);
	}

	
}
