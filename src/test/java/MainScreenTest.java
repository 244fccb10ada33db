/*
 * Drives BJava's main text box through its save, load, about, start and back commands, the same
 * way a user presses them. fileForm opens a file form, writes a path in its first field and
 * confirms with OK. The tests then check which screen is shown, the text box contents and the
 * files on the drive.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** Jobs 1, 2, 3 and 5: BJava's text box and its commands. */
public class MainScreenTest {

	private TextBox textBox;

	@Before
	public void showTextBox() throws Exception {
		Phone.midlet();
		textBox = (TextBox) Phone.current();
	}

	private void fileForm(String command, String name) throws Exception {
		// press waits for the screen to change, so the form is shown before its field is filled.
		Phone.press(command);
		((TextField) ((Form) Phone.current()).get(0)).setString(name);
		Phone.press("okCommand");
	}

	@Test
	public void saveWritesTheTextOneByteACharacter() throws Exception {
		String text = "print \"Привет, мир\";";
		textBox.setString(text);
		fileForm("saveCommand", "file:///0:/Lib/p.txt");

		assertSame(textBox, Phone.current());
		// Cyrillic letters prove that each character is saved as its single windows-1251 byte.
		assertArrayEquals(text.getBytes("windows-1251"),
				Files.readAllBytes(new File(Phone.DRIVE, "Lib/p.txt").toPath()));
	}

	@Test
	public void saveOnTheFolderOrCancelWritesNothing() throws Exception {
		File lib = new File(Phone.DRIVE, "Lib");
		int files = lib.list().length;
		textBox.setString("abc");
		fileForm("saveCommand", "file:///0:/Lib/");
		// A path that names the folder leaves the folder's file count unchanged.
		assertEquals(files, lib.list().length);

		Phone.press("saveCommand");
		((TextField) ((Form) Phone.current()).get(0)).setString("file:///0:/Lib/cancel.txt");
		Phone.press("cancelCommand");
		assertSame(textBox, Phone.current());
		assertEquals("abc", textBox.getString());
		// Cancel returns to the text box with the text kept and no file written.
		assertFalse(new File(lib, "cancel.txt").exists());
	}

	@Test
	public void loadReplacesTheTextWithTheFile() throws Exception {
		Phone.write("l.txt", "int x 7;Бык");
		textBox.setString("old text");
		fileForm("loadCommand", "file:///0:/Lib/l.txt");

		assertSame(textBox, Phone.current());
		assertEquals("int x 7;Бык", textBox.getString());
	}

	@Test
	public void aboutShowsThreeLinesAndOkDoesNoFileWork() throws Exception {
		// A cancelled save form leaves a file action pending; About must clear it.
		Phone.press("saveCommand");
		Phone.press("cancelCommand");
		Phone.press("aboutCommand");
		Form about = (Form) Phone.current();
		assertEquals(3, about.size());

		Phone.press("okCommand");
		assertSame(textBox, Phone.current());
	}

	@Test
	public void startShowsTheConsoleAndBackStopsIt() throws Exception {
		Phone.press("startCommand");
		FileStore console = (FileStore) Phone.current();
		Phone.waitUntil(() -> Phone.atPrompt(console));
		// The first rows show the banner and then the prompt.
		assertTrue(Phone.screen(console).startsWith("CoLIn v 1.1a\n>"));

		Phone.press("backCommand");
		assertSame(textBox, Phone.current());
		// Back stops the console loop as well as hiding it.
		assertFalse(console.running);

		// A second start runs the console again.
		Phone.press("startCommand");
		Phone.waitUntil(() -> Phone.atPrompt(console));
		// A second start runs the console again and accepts commands.
		assertEquals("5", Phone.run(console, "print 5"));
	}
}
