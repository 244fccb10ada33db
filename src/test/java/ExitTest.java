import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 4: Exit ends the MIDlet, and MicroEmulator goes back to its launcher. */
public class ExitTest {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		BJava midlet = Phone.midlet();
		// Phone keeps this ended MIDlet, so any later test in this JVM would drive it.
		midlet.commandAction(Phone.command("exitCommand"), Phone.current());
		Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
