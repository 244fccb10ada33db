import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/** Job 15: the console's file commands on drive 0:. */
public class FilesTest {

	private FileStore console;

	@Before
	public void startConsole() throws Exception {
		console = Phone.console();
		Phone.run(console, "clear");
		Phone.run(console, "sd");
	}

	private static void write(String name, String text) throws Exception {
		Files.write(new File(Phone.DRIVE, "Lib/" + name).toPath(), text.getBytes("windows-1251"));
	}

	@Test
	public void lsLoadsAProgramThatRunRunsAndTypePrints() throws Exception {
		write("prog.txt", "print 42;");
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
		assertEquals("x", Phone.read(new File(Phone.DRIVE, "Lib/n.txt")));
	}

	@Test
	public void delCreatesThePicturesFile() throws Exception {
		File picture = new File(Phone.DRIVE, "Pictures/0.txt");
		picture.delete();
		Phone.run(console, "del");
		assertTrue(picture.isFile());
	}
}
