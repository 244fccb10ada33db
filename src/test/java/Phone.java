import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs BJava in MicroEmulator's headless mode, once per test JVM, and drives it as a user would:
 * BJava's own commands, and FileStore's keypad.
 */
final class Phone {

	/** The letters of keys 0..9 in the lower key map, in multi-tap order. */
	static final String[] KEYS = { ".,;\"0+-?[]@/:", " \n1", "abc2", "def3", "ghi4", "jkl5", "mno6",
			"pqrs7", "tuv8", "wxyz9" };

	/** The phone's drive 0:, as MicroEmulator keeps it under user.home. */
	static final File DRIVE = new File(System.getProperty("user.home"), ".microemulator/filesystem/0:");

	private static BJava midlet;

	/**
	 * Runs once per JVM; later callers get the same MIDlet and whatever screen it shows.
	 */
	static synchronized BJava midlet() throws Exception {
		if (midlet == null) {
			// Lib is created before launch because write() and the file tests put files there.
			new File(DRIVE, "Lib").mkdirs();
			Headless.main(new String[] { "--usesystemclassloader", "--impl",
					"org.microemu.cldc.file.FileSystem", "BJava" });
			midlet = (BJava) MIDletBridge.getCurrentMIDlet();
			// current() is null until BJava shows its first screen, and callers cast it.
			waitUntil(() -> current() != null);
		}
		return midlet;
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** One of BJava's own commands, by its field name. */
	static Command command(String name) throws Exception {
		// Commands are found by field name, so renaming a field in BJava breaks the tests.
		Field field = BJava.class.getDeclaredField(name);
		field.setAccessible(true);
		return (Command) field.get(midlet());
	}

	/** Gives one of BJava's commands to the screen shown, and waits for the next screen. */
	static void press(String commandName) throws Exception {
		Displayable shown = current();
		midlet().commandAction(command(commandName), shown);
		// A command that leaves the same screen shown times out after 20 s.
		waitUntil(() -> current() != shown);
	}

	/** Starts the console unless it is shown, and clears its stack, program text and screen. */
	static FileStore console() throws Exception {
		midlet();
		// The console stays shown between tests, so it is started only once; clear and cls then
		// reset the state.
		if (!(current() instanceof FileStore)) {
			press("startCommand");
			waitUntil(() -> atPrompt((FileStore) current()));
		}
		FileStore console = (FileStore) current();
		run(console, "clear");
		run(console, "cls");
		return console;
	}

	static void waitUntil(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static boolean atPrompt(FileStore console) {
		// This requires every press to be read, no pending multi-tap letter, and > just before the
		// cursor on an empty line. The screen is indexed [column][row].
		return console.readPos == console.writePos && !console.keyHeld && console.cursorX > 0
				&& console.screen[console.cursorX - 1][console.cursorY] == '>'
				&& "".equals(console.inputLine);
	}

	/** Types the text on the keypad: each letter is its key pressed once per step. */
	static void type(FileStore console, String text) throws Exception {
		// Starting at -1 means the first letter never waits.
		int lastKey = -1;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int k = 0;
			// Only characters in KEYS can be typed; any other character, including capitals, runs
			// k past 9 and throws.
			while (KEYS[k].indexOf(c) < 0) {
				k++;
			}
			if (k == lastKey) {
				// The same key again within holdDelay would step the pending letter on.
				waitUntil(() -> !console.keyHeld);
			}
			waitUntil(() -> console.readPos == console.writePos);
			for (int n = 0; n <= KEYS[k].indexOf(c); n++) {
				// Key codes are the characters '0' to '9'. For example, c is at index 2 of key 2,
				// so key 2 is pressed three times.
				console.keyPressed('0' + k);
			}
			lastKey = k;
		}
		waitUntil(() -> !console.keyHeld && console.readPos == console.writePos);
	}

	/** Presses the keys one after another, then waits until the last is typed and read. */
	static void keys(FileStore console, int... keyCodes) throws Exception {
		for (int keyCode : keyCodes) {
			console.keyPressed(keyCode);
		}
		waitUntil(() -> !console.keyHeld && console.readPos == console.writePos);
	}

	/**
	 * Types a line, waits for the next prompt and returns what the line printed, a line per row.
	 * The output must fit on the screen below the line.
	 */
	static String run(FileStore console, String line) throws Exception {
		// Output starts on the row after the line's last wrapped row. With cursorX 1, a
		// 30-character line and 28 columns, that is cursorY + 2.
		int row = console.cursorY + (console.cursorX + line.length()) / console.columns + 1;
		type(console, line + "\n");
		waitUntil(() -> atPrompt(console));
		StringBuilder output = new StringBuilder();
		for (; row <= console.cursorY; row++) {
			// On the last row the text stops before cursorX - 1, which drops the new prompt's >.
			int end = row < console.cursorY ? console.columns : console.cursorX - 1;
			output.append(new String(row(console, row), 0, end).replaceAll(" +$", "")).append('\n');
		}
		// Trailing empty rows are dropped, so a line that prints nothing gives "".
		return output.toString().replaceAll("\n+$", "");
	}

	private static char[] row(FileStore console, int row) {
		char[] text = new char[console.columns];
		for (int column = 0; column < console.columns; column++) {
			text[column] = console.screen[column][row];
		}
		return text;
	}

	/** The console's character grid, a line per row with trailing spaces and rows cut. */
	static String screen(FileStore console) {
		StringBuilder text = new StringBuilder();
		for (int row = 0; row < console.rows; row++) {
			text.append(new String(row(console, row)).replaceAll(" +$", "")).append('\n');
		}
		// Trailing blank rows collapse into one newline, so a cleared screen reads ">\n".
		return text.toString().replaceAll("\n+$", "\n");
	}

	/** A pixel of the canvas that the console draws on. */
	static int pixel(FileStore console, int x, int y) throws Exception {
		// This reads the private buffer of MicroEmulator's GameCanvas by reflection.
		Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
		buffer.setAccessible(true);
		int[] rgb = new int[1];
		((Image) buffer.get(console)).getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is masked off, so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	/** Writes a file to 0:/Lib/, a byte a character as the console's files are. */
	static void write(String name, String text) throws Exception {
		Files.write(new File(DRIVE, "Lib/" + name).toPath(), text.getBytes("windows-1251"));
	}

	static String read(File file) throws Exception {
		// ISO-8859-1 maps each byte to one character.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}
}
