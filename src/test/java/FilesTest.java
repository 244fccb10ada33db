/*
 * Checks the console's file commands on files that Phone writes to and reads from the drive's Lib
 * folder. Each test first gets a cleared console and runs sd. It then uses type, ls, run, savet,
 * savea, del and the paged viewers type2 and type3, and checks the screen or the host files.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/** Job 15: the console's file commands on drive 0:. */
public class FilesTest {

	private FileStore console;

	@Before
	public void startConsole() throws Exception {
		console = Phone.console();
		Phone.run(console, "sd");
	}

	@Test
	public void lsLoadsAProgramThatRunRunsAndTypePrints() throws Exception {
		Phone.write("prog.txt", "print 42;");
		// type prints the file, ls loads it silently as the program, and run then executes it.
		assertEquals("print 42;", Phone.run(console, "type prog.txt"));
		assertEquals("", Phone.run(console, "ls prog.txt"));
		assertEquals("42", Phone.run(console, "run"));
	}

	@Test
	public void savetWritesAndSaveaAppends() throws Exception {
		Phone.run(console, "savet n.txt \"abc\"");
		Phone.run(console, "savea n.txt \"def\"");
		assertEquals("abcdef", Phone.run(console, "type n.txt"));
		Phone.run(console, "savet n.txt \"x\"");
		// The second savet leaves only x in the host file, so savet replaces the whole file.
		assertEquals("x", Phone.read(new File(Phone.DRIVE, "Lib/n.txt")));
	}

	@Test
	public void delCreatesThePicturesFile() throws Exception {
		File picture = new File(Phone.DRIVE, "Pictures/0.txt");
		// Deletes the file first, so isFile can only pass if del created it.
		picture.delete();
		Phone.run(console, "del");
		assertTrue(picture.isFile());
	}

	/** Words line01 to line60, a line each. */
	private static String lines() {
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= 60; i++) {
			text.append(String.format("line%02d\n", i));
		}
		return text.toString();
	}

	@Test
	public void type2ShowsPagesOfRowsAndThePromptOnTheLastRow() throws Exception {
		Phone.write("big.txt", lines());
		Phone.type(console, "type2 big.txt\n");
		// Three seven-letter words fit on a row, so the first page starts with line01 to line03.
		Phone.waitUntil(() -> Phone.screen(console).startsWith("line01 line02 line03\n"));
		assertEquals(console.rows - 1, Phone.screen(console).split("\n").length);
		Phone.keys(console, '1');
		Phone.waitUntil(() -> Phone.atPrompt(console));
		String screen = Phone.screen(console);
		// The first page fills rows-1 rows with 45 words, so the next page starts at line46, and
		// the prompt then sits on the last row.
		assertEquals("line46 line47 line48\n", screen.substring(0, 21));
		assertEquals(console.rows - 1, console.cursorY);
	}

	@Test
	public void type3LeavesWithWPrintingThePageOffset() throws Exception {
		String text = lines() + lines();
		Phone.write("big.txt", text);
		Phone.type(console, "type3 big.txt\n");
		Phone.keys(console, '1'); // the next page, the last
		Phone.keys(console, '9'); // w
		Phone.waitUntil(() -> Phone.atPrompt(console));
		int offset = Integer.parseInt(Phone.screen(console).split("\n")[0]);
		// The printed offset is just after a newline, so it points at the start of a line.
		assertEquals('\n', text.charAt(offset - 1));
	}

	@Test
	public void type3ClearsTheRowsBelowTheLastPage() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= 80; i++) {
			text.append(String.format("line%03d\n", i));
		}
		Phone.write("big.txt", text.toString());
		Phone.type(console, "type3 big.txt\n");
		Phone.keys(console, '1'); // the last page, line065 to line080 in its first rows
		// Polls until the middle pixel line of every row from 8 down is white, which shows the
		// earlier page was cleared.
		Phone.waitUntil(() -> {
			for (int row = 8; row < console.rows; row++) {
				for (int x = 0; x < console.getWidth(); x++) {
					if (Phone.pixel(console, x, row * console.charHeight + console.charHeight / 2) != 0xffffff) {
						return false;
					}
				}
			}
			return true;
		});
		// w leaves the viewer, so the next test finds the console at its prompt.
		Phone.keys(console, '9'); // w
		Phone.waitUntil(() -> Phone.atPrompt(console));
	}
}
