/*
 * Checks StackMachine directly: statement and word reading, token kinds, array bounds, type
 * conversion on assignment, stack limits and named procedure calls. Error codes are read with
 * takeError after each step.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules of StackMachine that the console's jobs rest on. */
public class StackMachineTest {

	/**
	 * JUnit creates a new instance for each test, so every test starts with a fresh machine.
	 */
	private final StackMachine machine = new StackMachine();

	@Test
	public void readStatementTrimsAndReportsMissingOrEmptyStatements() {
		machine.setText(" \nprint 1 ;  ;tail");
		assertEquals("print 1", machine.readStatement(0));
		// Index 11 is just past the ';' at index 10, which is where the next read starts.
		assertEquals(11, machine.getStatementEnd());
		assertEquals(0, machine.takeError());

		assertEquals("", machine.readStatement(11));
		// From 11 only blanks come before the ';', which gives an empty statement and error 9.
		assertEquals(9, machine.takeError());

		assertEquals("", machine.readStatement(14));
		// The text ends with no ';', which gives error 8 and puts the end at the text length.
		assertEquals(8, machine.takeError());
		assertEquals(machine.getTextLength(), machine.getStatementEnd());
	}

	@Test
	public void nextWordKeepsQuotedSpacesAndFlagsAnUnclosedQuote() {
		machine.takeFirstWord("print \"a b\" 2");
		// A quoted word keeps its quotes and its inner space.
		assertEquals("\"a b\"", machine.nextWord());
		assertEquals("2", machine.nextWord());
		assertEquals(0, machine.takeError());

		machine.takeFirstWord("print \"a b");
		assertEquals("", machine.nextWord());
		assertEquals(10, machine.takeError());
	}

	@Test
	public void classifyTokenKinds() {
		machine.pushInt("x", 1);
		assertEquals(1, machine.classifyToken("-12"));
		assertEquals(2, machine.classifyToken("2.5"));
		assertEquals(3, machine.classifyToken("\"s\""));
		assertEquals(4, machine.classifyToken("x"));
		// An undeclared name, a lone minus sign and an empty token all give 0.
		assertEquals(0, machine.classifyToken("y"));
		assertEquals(0, machine.classifyToken("-"));
		assertEquals(0, machine.classifyToken(""));
	}

	@Test
	public void arrayIndexPastTheEndReadsZeroAndDropsWrites() {
		machine.setIntArraySize(2);
		assertEquals(4, machine.classifyToken("im[1]"));
		// -2 refers to the array element picked by the last classifyToken.
		machine.setIntValue(-2, 5);
		assertEquals(5, machine.getIntValue(-2));
		machine.classifyToken("im[2]");
		machine.setIntValue(-2, 6);
		// Index 2 is past the end of a two-element array, so the write is dropped and the read
		// gives 0.
		assertEquals(0, machine.getIntValue(-2));
	}

	@Test
	public void assignmentConvertsToTheVariableType() {
		machine.pushInt("n", 0);
		machine.pushUnnamedString("5");
		// The string "5" is converted and stored as an int in the first n.
		machine.assignTop("n");
		machine.pushDouble("n", 0);
		machine.pushUnnamedInt(2);
		machine.assignTop("n");
		// The newest n hides the older one.
		assertEquals(2.0, machine.getDoubleValue(machine.findVar("n")), 0);
		assertEquals(5, machine.getIntValue(0));
	}

	@Test
	public void stackErrors() {
		// Popping an empty stack gives error 7.
		machine.popOp();
		assertEquals(7, machine.takeError());
		for (int i = 0; i < 400; i++) {
			machine.pushInt("v", i);
		}
		assertEquals(0, machine.takeError());
		// The 401st push fails with error 11, and the count stays at 400.
		machine.pushInt("v", 400);
		assertEquals(11, machine.takeError());
		assertEquals(400, machine.getOpCount());
	}

	@Test
	public void callNamedProcedurePushesArgumentsAndAFrame() {
		machine.setText("print 0;label f;print 1;");
		machine.collectLabels();
		machine.takeFirstWord("out nope 4");
		// An unknown name returns -2 and pushes nothing.
		assertEquals(-2, machine.callNamedProcedure());
		assertEquals(0, machine.getOpCount());

		machine.takeFirstWord("out f 4 5");
		assertEquals(3, machine.callNamedProcedure());
		assertEquals("4 4 0 0", machine.stateSummary());
		// Position 8 is the start of label f's statement, so execution continues at the procedure.
		assertEquals(8, machine.getStatementEnd());
		// The second argument, 5, is stored in slot 1.
		assertEquals(5, machine.getIntValue(1));
	}
}
