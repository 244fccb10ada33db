/*
 * Checks the console's keypad, command list, one-line commands and separated programs against the
 * text they leave on the character grid. Phone.console gives each test the shared console with its
 * stack, program text and screen cleared. Phone.type and Phone.keys press keys and wait until each
 * key is read. Phone.run types a line with Enter, waits for the prompt and returns the rows
 * printed below that line, with trailing spaces cut.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Jobs 6 to 13, 17 and 18: the keypad, and commands and programs typed on it. */
public class ConsoleTest {

	/**
	 * The same shown console serves every test; only its contents are reset before each one.
	 */
	private FileStore console;

	@Before
	public void startConsole() throws Exception {
		console = Phone.console();
	}

	@Test
	public void keypadTypesMultiTapLettersCaseAndBackspace() throws Exception {
		// The keys that follow finish this ss line, and run("") then enters it, so ss echoes back
		// what the keys typed.
		Phone.type(console, "ss ");
		Phone.keys(console, '2', '2', '2'); // c
		Phone.keys(console, '#', '2'); // A in the upper map
		// The quote is at index 3 of key 0's letters, so it takes four taps.
		Phone.keys(console, '#', '0', '0', '0', '0'); // a quote in the lower map again
		Phone.keys(console, '1'); // space
		// Each keys call waits until the held letter is committed, so these taps start a new
		// letter instead of stepping on the space.
		Phone.keys(console, '1', '1', '1'); // 1
		Phone.keys(console, '3'); // d, then erased
		Phone.keys(console, -1);
		assertEquals("cA\" 1", Phone.run(console, ""));
	}

	@Test
	public void firstLetterOpensTheCommandListAndFireTypesTheChoice() throws Exception {
		Phone.keys(console, '8'); // t: type type2 type3 tan time
		assertTrue(console.listOpen);
		// Time is the fifth name in the list, so four DOWNs reach it from the first.
		Phone.keys(console, -2, -2, -2, -2, -5); // DOWN to time, FIRE
		long before = System.currentTimeMillis();
		// The time is taken before the line runs, so the printed value must lie between that time
		// and the time after.
		long printed = Long.parseLong(Phone.run(console, ""));
		assertTrue(printed >= before && printed <= System.currentTimeMillis());
		Phone.keys(console, '1', '1', '1'); // 1 starts no command name
		Phone.keys(console, -5); // so FIRE has nothing to type
		assertEquals("1", console.inputLine);
		// Erases the leftover 1, so the console is back at an empty prompt for the next test.
		Phone.keys(console, -1);
	}

	@Test
	public void oneLineCommandsPrint() throws Exception {
		// Each argument is printed on its own row, and the quotes are dropped from a quoted
		// string.
		assertEquals("1\n2.5\na b", Phone.run(console, "print 1 2.5 \"a b\""));
		assertEquals("", Phone.run(console, "int x 7"));
		assertEquals("7", Phone.run(console, "print x"));
		assertEquals("106934957", Phone.run(console, "hash print"));
		assertEquals("hello world", Phone.run(console, "ss hello world"));
		Phone.run(console, "cls");
		// After cls only the prompt row is left, and screen() cuts the blank rows below it.
		assertEquals(">\n", Phone.screen(console));
	}

	@Test
	public void lineWithSeparatorsRunsAsAProgram() throws Exception {
		String program = "int b 3;label m;print b;loop b m;";
		// b counts down 3, 2, 1, and loop stops jumping back to m once b reaches zero.
		assertEquals("3\n2\n1", Phone.run(console, program));
		Phone.run(console, "pushcs");
		// The line wraps at a space, which the row's trailing spaces cut.
		assertEquals(program.replace(" ", ""), Phone.run(console, "prints").replaceAll("\\s", ""));
	}

	@Test
	public void screenScrollsUpALineAtTheBottom() throws Exception {
		// The typed line and twenty numbers overflow the grid, so the older rows scroll off and 15
		// down to 1 stay above the prompt.
		Phone.run(console, "int c 20;label r;print c;loop c r;");
		StringBuilder rows = new StringBuilder();
		for (int i = 15; i >= 1; i--) {
			rows.append(i).append('\n');
		}
		assertEquals(rows + ">\n", Phone.screen(console));
	}

	@Test
	public void arithmetic() throws Exception {
		String output = Phone.run(console, "push 2 3;add;prints;push 0.05;ln;prints;push 3 5;cmp;prints;");
		String[] lines = output.split("\n");
		assertEquals("5.0", lines[0]);
		// ln is compared within a tolerance, not as exact text.
		assertEquals(Math.log(0.05), Double.parseDouble(lines[1]), 1e-14);
		assertEquals("-1", lines[2]);
	}

	@Test
	public void seriesFunctionsMatchJavaMath() throws Exception {
		String[] lines = Phone.run(console,
				"push -3;atan;prints;push 0.7;atan;prints;push 20;ln;prints;push -2;exp;prints;"
						+ "push 0.5;asin;prints;push 0.5;acos;prints;").split("\n");
		double[] expected = { Math.atan(-3), Math.atan(0.7), Math.log(20), Math.exp(-2), Math.asin(0.5),
				Math.acos(0.5) };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], Double.parseDouble(lines[i]), 1e-13);
		}
		// Clears the screen so the second run's output fits below its line, as Phone.run requires.
		Phone.run(console, "cls");
		// The first value pushed is the left operand: 10-4 is 6.0 and 10/4 is 2.5.
		assertEquals("6.0\n2.5\n0.8414709848078965",
				Phone.run(console, "push 10 4;sub;prints;push 10 4;div;prints;push 1;sin;prints;"));
	}

	@Test
	public void strings() throws Exception {
		// scopy "hello" 1 3 takes indices 1 and 2, which gives el.
		assertEquals("abcd\nel",
				Phone.run(console, "push \"ab\" \"cd\";concat;prints;push \"hello\" 1 3;scopy;prints;"));
	}

	@Test
	public void variablesAndStack() throws Exception {
		// pop takes the top first: a=9, s="hi", d=2.5; then mov d a copies 9 into d, which prints
		// as 9.0.
		assertEquals("9\n9.0\nhi", Phone.run(console,
				"int a 1;double d;string s;push 2.5 \"hi\" 9;pop a s d;mov d a;print a d s;"));
		Phone.run(console, "clear");
		// With the stack emptied by clear, prints has no value and writes invalid.
		assertEquals("invalid", Phone.run(console, "prints"));
	}

	@Test
	public void arraysByIndex() throws Exception {
		// Each pop target takes the current top: "s" goes to sm[1], 1.5 to dm[0] and 7 to im[2].
		assertEquals("7\n1.5\ns", Phone.run(console,
				"push 7 1.5 \"s\";pop sm[1] dm[0] im[2];print im[2] dm[0] sm[1];"));
		// After isize 3, im[2] reads 0 rather than the 7 stored earlier.
		assertEquals("0", Phone.run(console, "isize 3;print im[2];"));
	}

	@Test
	public void jumps() throws Exception {
		// jmpif jumps on 1, which skips print 9, and falls through on 0; jmp c then skips print 6,
		// so only 5 is printed.
		assertEquals("5", Phone.run(console,
				"push 1;jmpif a;print 9;label a;push 0;jmpif b;print 5;jmp c;label b;print 6;label c;"));
	}

	@Test
	public void inkeyReadsATypedLine() throws Exception {
		Phone.run(console, "string n");
		Phone.type(console, "inkey n\n");
		// inkey waits with an empty input line at the cursor, not at a '>' prompt, so atPrompt
		// cannot detect it.
		Phone.waitUntil(() -> console.inputStartX == console.cursorX && "".equals(console.inputLine));
		// This line becomes n's value instead of running as a command.
		Phone.run(console, "abc");
		assertEquals("abc", Phone.run(console, "print n"));
	}

	// Job 18: a positive error code halts with STOP:ERR=n, and the console goes on.
	@Test
	public void unclosedQuoteStopsWithError10() throws Exception {
		assertEquals("invalid\nSTOP:ERR=10", Phone.run(console, "print \"abc"));
		// The console runs on after the stop; the empty word between the two spaces prints
		// invalid.
		assertEquals("invalid\n1", Phone.run(console, "print  1"));
	}

	@Test
	public void textWithoutFinalSeparatorStopsWithError8() throws Exception {
		// The first statement runs before the unterminated tail stops with error 8, while a single
		// statement with no separator still runs.
		assertEquals("1\nSTOP:ERR=8", Phone.run(console, "print 1;print 2"));
		assertEquals("2", Phone.run(console, "print 2"));
	}
}
