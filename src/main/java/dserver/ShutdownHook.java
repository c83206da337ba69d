/*
 * A thread registered by Service.Start that runs Service.Stop when the JVM shuts down.
 */
package dserver;

class ShutdownHook extends Thread {
	public void run() {
		Service.Stop(null);
	}

}
