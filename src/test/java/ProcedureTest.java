/*
 * Loads a procedure library from the drive and checks calls made by name and through out. Each
 * test gets a cleared console, runs sd and loads lib.txt with ls, so sq and dif are defined.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Job 14: procedures loaded from a file, called by name and with out. */
public class ProcedureTest {

	private FileStore console;

	@Before
	public void loadLibrary() throws Exception {
		Phone.write("lib.txt", "proc sq double x;push x x;mul;rets 1;"
				+ "label dif;double a;double b;popx a b;push a b;sub;rets 1;");
		console = Phone.console();
		Phone.run(console, "sd");
		Phone.run(console, "ls lib.txt");
	}

	@Test
	public void procedureCalledByNameLeavesItsResult() throws Exception {
		// A bare call prints nothing and leaves 9.0 on the stack for prints.
		assertEquals("", Phone.run(console, "sq 3"));
		assertEquals("9.0", Phone.run(console, "prints"));
	}

	@Test
	public void outPrintsTheResultOrInvalid() throws Exception {
		assertEquals("16.0", Phone.run(console, "out sq 4"));
		// popx takes the last argument first.
		assertEquals("4.0", Phone.run(console, "out dif 1 5"));
		Phone.run(console, "clear");
		// clear empties the stack first, so an unknown name can only print invalid.
		assertEquals("invalid", Phone.run(console, "out nope 4"));
	}

	@Test
	public void procedureRunsAfterAnErrorStop() throws Exception {
		Phone.run(console, "print 1;print 2");
		// An error stop in the previous line does not prevent later procedure calls.
		assertEquals("9.0", Phone.run(console, "out sq 3"));
	}
}
