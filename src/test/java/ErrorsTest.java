import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Job 18: a positive error code halts with STOP:ERR=n, and the console goes on. */
public class ErrorsTest {

	private FileStore console;

	@Before
	public void startConsole() throws Exception {
		console = Phone.console();
		Phone.run(console, "clear");
	}

	@Test
	public void unclosedQuoteStopsWithError10() throws Exception {
		assertEquals("invalid\nSTOP:ERR=10", Phone.run(console, "print \"abc"));
		assertEquals("invalid\n1", Phone.run(console, "print  1"));
	}

	@Test
	public void textWithoutFinalSeparatorStopsWithError8() throws Exception {
		assertEquals("1\nSTOP:ERR=8", Phone.run(console, "print 1;print 2"));
		assertEquals("2", Phone.run(console, "print 2"));
	}
}
