/*
 * Checks what the console draws by reading single pixels from its canvas buffer. The library file
 * holding the sq procedure is written before the console starts, so the graph test can load it
 * with ls.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Job 16: drawing on the console's canvas. */
public class GraphicsTest {

	private FileStore console;

	@Before
	public void startConsole() throws Exception {
		Phone.write("lib.txt", "proc sq double x;push x x;mul;rets 1;");
		console = Phone.console();
	}

	@Test
	public void linesTakeThePenColour() throws Exception {
		Phone.run(console, "color3 255 0 0;line 10 200 60 200;color 255;line 10 210 60 210;fg;");
		// Pixels are sampled in the middle of each line: the first is red, and after color 255 the
		// second is blue.
		assertEquals(0xff0000, Phone.pixel(console, 30, 200));
		assertEquals(0x0000ff, Phone.pixel(console, 30, 210));
	}

	@Test
	public void graphPlotsTheProcedure() throws Exception {
		Phone.run(console, "sd");
		Phone.run(console, "ls lib.txt");
		// x from -2 to 2 over 176 columns, y from -1 to 3 over 220 rows: x = 1 is column 132,
		// and y = 1 row 110.
		Phone.run(console, "grect -2 -1 2 3;color3 0 255 0;");
		Phone.run(console, "graph sq");
		assertEquals(0x00ff00, Phone.pixel(console, 132, 110));
		// Column 88 is x=0 and sq(0)=0; y=0 lies 55 rows below y=1, at row 165.
		assertEquals(0x00ff00, Phone.pixel(console, 88, 165));
	}

	@Test
	public void negativSwapsTheColours() throws Exception {
		int fill = Phone.pixel(console, 100, 150);
		Phone.run(console, "negativ");
		// The first negativ turns the sampled fill blue, and the second restores its first colour.
		assertEquals(0x0000ff, Phone.pixel(console, 100, 150));
		Phone.run(console, "negativ");
		assertEquals(fill, Phone.pixel(console, 100, 150));
	}
}
