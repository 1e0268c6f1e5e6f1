/*
 * Starts the server stand-in (StubServer) before the tests run; surefire registers it as a JUnit
 * listener.
 */
package stub;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StubServerListener extends RunListener {
	@Override
	public void testRunStarted(Description description) {
		StubServer.start();
	}
}
