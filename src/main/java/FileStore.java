/*
 * Runs a small interactive command interpreter on a full-screen canvas, with text typed on a
 * numeric keypad and shown in a fixed character grid. keyPressed and hasInput turn key presses
 * into characters in a 16-slot ring buffer, and the run thread reads that buffer and echoes each
 * character through putChar into the screen array and inputLine. On Enter the line goes to
 * executeLine, or, if it holds ';', is run as a temporary part of the program text. executeCommand
 * looks up the first word's hash in commandHashes and dispatches to a handler that reads its
 * arguments from the shared StackMachine. File commands read and write single-byte text through
 * Connector or the File class, using encodeChar and decodeChar.
 */
import com.siemens.mp.io.File;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class FileStore
    extends GameCanvas
    implements Runnable
{

    /**
     * The run loop keeps polling while this is true; stop clears it.
     */
    boolean running;

    /**
     * Set in start and used by run for drawing and by typePagedFile to measure line widths, so it
     * must exist before the thread starts.
     */
    Font font;

    /**
     * Letters for each digit key, indexed by digit; entries 0 and 1 never change, while 2 to 9 are
     * replaced whenever '#' switches the case mode.
     */
    String keyChars[];

    /**
     * Key code of the multi-tap key whose letter is still pending; 0 after hasInput commits it.
     */
    int lastKey;
    /**
     * Number of extra presses of lastKey; getKeyChar uses it modulo the key's letter count to
     * choose the letter.
     */
    int repeatCount;
    /**
     * Milliseconds without a further press before hasInput commits the pending letter;
     * loadFileToScreen lowers it to 50 while paging.
     */
    int holdDelay;
    /**
     * Set by ret and rets to the stack index returned by returnFromCall; executeUntil stops once
     * it equals its frame.
     */
    int jumpTarget;

    long lastKeyTime;

    /**
     * Ring buffer of typed characters, filled at writePos by enqueueChar and drained at readPos by
     * readChar; both indices wrap from 15 to 0, and equal indices mean empty.
     */
    char inputBuffer[];

    /**
     * Text grid indexed [column][row], holding one character per cell; every redraw reads from it.
     */
    char screen[][];

    int readPos;
    int writePos;
    int cursorX;
    int cursorY;
    /**
     * Cell last painted as the cursor, so updateCursor can repaint it normally when the cursor
     * moves.
     */
    int prevCursorX;
    int prevCursorY;
    /**
     * Where the current input line began; backspace cannot go past it, and inputStartX is -1 when
     * no line is being collected.
     */
    int inputStartX;
    int inputStartY;

    /**
     * True while a multi-tap letter is shown but not yet queued.
     */
    boolean keyHeld;
    /**
     * Cleared by hasInput while it commits a held letter, so keyPressed ignores digit keys during
     * that commit.
     */
    boolean acceptingKeys;

    int charWidth;
    int charHeight;
    /**
     * When 1, scrollTextUp flushes after each scroll, which typeFile uses so scrolling shows while
     * long text prints.
     */
    int immediateFlush;
    /**
     * 0 for the map set by setLowerKeyMap, 1 for setUpperKeyMap; '#' toggles it.
     */
    int caseMode;
    int columns;
    int rows;

    Graphics graphics;

    /**
     * Characters put since markInputStart; putChar appends every printed character, so program
     * output also ends up here.
     */
    String inputLine;

    int textColor;
    int cursorTextColor;
    int backColor;
    int cursorBackColor;
    /**
     * Colour used by line and graph, set with color or color3.
     */
    int penColor;

    StackMachine state;

    /**
     * Prefix placed before every file name; set by sd.
     */
    String basePath;

    /**
     * Cleared by stop or by an error in executeCommand; executeUntil stops when it is false.
     */
    boolean programRunning;

    /**
     * Cleared while run echoes a character, so keyPressed does not paint its letter preview over
     * that echo.
     */
    boolean echoAllowed;

    /**
     * Coordinate window mapped onto the screen by graph; set by grect.
     */
    double xMin, xMax, yMin, yMax;

    /**
     * Scratch space for returnFromCall to hold return values while the stack is unwound, 100 of
     * each type.
     */
    int intRegs[];
    double doubleRegs[];
    String stringRegs[];

    /**
     * hashCode of each command name in the order of commandNames, so a name's index is its case
     * number in executeCommand.
     */
    int commandHashes[];
    int commandCount;
    /**
     * Space-separated command names; the trailing space is required by the parsing in
     * buildCommandTable and openWordList.
     */
    String commandNames;

    /**
     * Popup word list state: listLength items in listItems, visibleRows shown from scrollTop,
     * selectedIndex highlighted and listCount filled so far.
     */
    int listLength;
    int maxItemWidth;
    int visibleRows;
    int selectedIndex;
    int scrollTop;
    int listCount;

    String listItems[];
    boolean listOpen;

    /**
     * Text of the last ';' line run from the prompt, pushed by pushcs.
     */
    String savedInput;

    /**
     * Closing an open list first repaints the cells it covered, using the old size, before the new
     * sizes replace it. visibleRows is capped at half the screen, for example 9 items on 12 rows
     * show 6 at a time.
     */
    private void openList(int size)
    {
        if(listOpen)
        {
            closeList();
        }
        listItems = new String[size];
        listLength = size;
        visibleRows = listLength;
        if(visibleRows > rows / 2)
        {
            visibleRows = rows / 2;
        }
        selectedIndex = 0;
        scrollTop = 0;
        listCount = 0;
        maxItemWidth = 0;
        listOpen = true;
    }

    /**
     * The caller must add no more than the size given to openList; maxItemWidth grows to the
     * longest item so the box can be right-aligned.
     */
    private void addListItem(String item)
    {
        listItems[listCount] = item;
        listCount++;
        int width = item.length();
        if(maxItemWidth < width)
        {
            maxItemWidth = width;
        }
    }

    /**
     * Draws the visible slice of the list in the top rows against the right edge, each item padded
     * with spaces to maxItemWidth so all rows have the same width.
     */
    private void drawList()
    {
        if(!listOpen)
        {
            return;
        }
        for(int row = 0; row < visibleRows; row++)
        {
            int length = listItems[row + scrollTop].length();
            int fill, glyph;
            char letter;
            // Unselected items use textColor as fill and backColor as glyph, the reverse of the
            // text area.
            if(row + scrollTop != selectedIndex)
            {
                fill = textColor;
                glyph = backColor;
            } else
            {
                fill = cursorBackColor;
                glyph = cursorTextColor;
            }
            for(int column = 0; column < maxItemWidth; column++)
            {
                if(column < length)
                {
                    letter = listItems[row + scrollTop].charAt(column);
                } else
                {
                    letter = ' ';
                }
                // The box starts at column columns - maxItemWidth, for example at column 10 for
                // 6-wide items on a 16-column screen.
                drawCell(columns - maxItemWidth + column, row, fill, glyph, graphics, letter);
            }

        }

    }

    /**
     * Moves the highlight up, stopping at 0, and scrolls the window up when the highlight leaves
     * its top.
     */
    private void selectPrevious()
    {
        selectedIndex--;
        if(selectedIndex < 0)
        {
            selectedIndex = 0;
        }
        if(selectedIndex < scrollTop)
        {
            scrollTop = selectedIndex;
        }
        drawList();
        flushGraphics();
    }

    /**
     * Moves the highlight down, stopping at the last item. The window scrolls when the highlight
     * passes its bottom, for example with 6 visible rows and scrollTop 0, moving to item 6 sets
     * scrollTop to 1.
     */
    private void selectNext()
    {
        selectedIndex++;
        if(selectedIndex >= listLength)
        {
            selectedIndex = listLength - 1;
        }
        if(selectedIndex > scrollTop + (visibleRows - 1))
        {
            scrollTop = selectedIndex - (visibleRows - 1);
        }
        drawList();
        flushGraphics();
    }

    /**
     * Repaints the covered rectangle from the screen buffer, which also restores the cursor
     * highlight if the cursor is inside it.
     */
    private void closeList()
    {
        if(listOpen)
        {
            for(int i = 0; i < visibleRows; i++)
            {
                for(int j = 0; j < maxItemWidth; j++)
                {
                    drawScreenCell(columns - maxItemWidth + j, i, graphics);
                }

            }

            flushGraphics();
            listOpen = false;
        }
    }

    /**
     * Two passes over the same names: the first counts the matches so that openList can size the
     * array, and the second fills it. commandNames must end with a space, or indexOf returns -1
     * for the last name. A letter that starts no name opens no list, so FIRE has nothing to type.
     */
    private void openWordList(char c)
    {
        int countStart = 0;
        int count = 0;
        int length = commandNames.length();
        while(countStart < length)
        {
            int end = commandNames.indexOf(' ', countStart + 1);
            String name = commandNames.substring(countStart, end);
            countStart = end + 1;
            if(c == name.charAt(0))
            {
                count++;
            }
        }

        if(count == 0)
        {
            closeList();
            return;
        }
        openList(count);
        int fillStart = 0;
        while(fillStart < length)
        {
            int end = commandNames.indexOf(' ', fillStart + 1);
            String name = commandNames.substring(fillStart, end);
            fillStart = end + 1;
            if(c == name.charAt(0))
            {
                addListItem(name);
            }
        }

    }

    /**
     * Queues every letter but the first, because the first was already queued by the key press
     * that opened the list.
     */
    private void typeListItem()
    {
        int length = listItems[selectedIndex].length();
        for(int j = 1; j < length; j++)
        {
            enqueueChar(listItems[selectedIndex].charAt(j));
        }

    }

    /**
     * Fills the buffer with spaces without painting; callers redraw afterwards.
     */
    private void clearText()
    {
        for(int i = 0; i < columns; i++)
        {
            for(int j = 0; j < rows; j++)
            {
                screen[i][j] = ' ';
            }

        }

    }

    /**
     * Shifts every column's rows up by one and blanks the bottom row. inputStartY moves up with
     * the text so backspace still stops at the prompt, and it is clamped at 0 once the prompt
     * scrolls off. Only the buffer changes; putChar redraws after calling this.
     */
    private void scrollTextUp()
    {
        for(int i = 0; i < columns; i++)
        {
            for(int j = 0; j < rows - 1; j++)
            {
                screen[i][j] = screen[i][j + 1];
            }

        }

        for(int k = 0; k < columns; k++)
        {
            screen[k][rows - 1] = ' ';
        }

        inputStartY--;
        if(inputStartY < 0)
        {
            inputStartY = 0;
        }
        if(immediateFlush == 1)
        {
            flushGraphics();
        }
    }

    /**
     * Paints one cell background, then its glyph anchored by its horizontal centre 3 pixels into
     * the 8-pixel cell.
     */
    private void drawCell(int column, int row, int fill, int glyph, Graphics g, char c)
    {
        int x = column * charWidth;
        int y = row * charHeight;
        g.setColor(fill);
        g.fillRect(x, y, charWidth, charHeight);
        g.setColor(glyph);
        g.drawChar(c, x + 3, y, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * In the text area, backColor is the cell fill and textColor the glyph, matching redrawScreen.
     * The cursor cell uses cursorBackColor as its fill.
     */
    private void drawScreenCell(int column, int row, Graphics g)
    {
        int fill = 0;
        int glyph = 0;
        if(column != cursorX || row != cursorY)
        {
            fill = backColor;
            glyph = textColor;
        } else
        {
            fill = cursorBackColor;
            glyph = cursorTextColor;
        }
        drawCell(column, row, fill, glyph, g, screen[column][row]);
    }

    /**
     * The old cursor cell is repainted first and the new one second, so when both are the same
     * cell it ends up drawn as the cursor.
     */
    private void updateCursor(Graphics g)
    {
        drawScreenCell(prevCursorX, prevCursorY, g);
        drawScreenCell(cursorX, cursorY, g);
        prevCursorX = cursorX;
        prevCursorY = cursorY;
    }

    /**
     * Clears the whole clip area and draws every character with no cursor highlight; the highlight
     * comes back at the next updateCursor.
     */
    private void redrawScreen(Graphics g)
    {
        g.setColor(backColor);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        g.setColor(textColor);
        for(int i = 0; i < rows; i++)
        {
            for(int j = 0; j < columns; j++)
            {
                g.drawChar(screen[j][i], j * charWidth + 3, i * charHeight, Graphics.HCENTER | Graphics.TOP);
            }

        }

    }

    /**
     * Handles newline, backspace and ordinary characters, wraps at the right edge, and scrolls
     * once the cursor passes the last row.
     */
    private void putChar(char c, Graphics g)
    {
        if(c == '\n')
        {
            cursorX = 0;
            cursorY++;
        } else
        if(c == '\b')
        {
            // Backspace does nothing at the start of the input line. While a line is being
            // collected, which is when inputStartX is 0 or more, it also drops the last character
            // of inputLine.
            if(cursorX != inputStartX || cursorY != inputStartY)
            {
                if(inputStartX >= 0)
                {
                    int length = inputLine.length();
                    if(length > 0)
                    {
                        inputLine = inputLine.substring(0, inputLine.length() - 1);
                    }
                }
                // At column 0 the cursor moves to the last column of the row above, except on the
                // top row where it stays put.
                cursorX--;
                if(cursorX < 0)
                {
                    cursorX = 0;
                    if(cursorY > 0)
                    {
                        cursorY--;
                        cursorX = columns - 1;
                    }
                }
                screen[cursorX][cursorY] = ' ';
            }
        } else
        {
            screen[cursorX][cursorY] = c;
            inputLine = inputLine + c;
            cursorX++;
            if(cursorX > columns - 1)
            {
                cursorX = 0;
                cursorY++;
            }
        }
        // Only a single row can be passed at a time, so one scroll is enough; the full redraw is
        // needed because scrollTextUp moves only the buffer.
        if(cursorY > rows - 1)
        {
            cursorY = rows - 1;
            scrollTextUp();
            redrawScreen(g);
        }
        updateCursor(graphics);
    }

    /**
     * Every character goes through putChar, so printed text moves the cursor and is appended to
     * inputLine just as typed text is.
     */
    private void printString(String text)
    {
        int length = text.length();
        for(int j = 0; j < length; j++)
        {
            putChar(text.charAt(j), graphics);
        }

    }

    private void printInt(int value)
    {
        printString(Integer.toString(value));
    }

    private void printDouble(double value)
    {
        printString(Double.toString(value));
    }

    /**
     * Records where the next input line begins and clears inputLine, so backspace and the command
     * line start from here.
     */
    private void markInputStart()
    {
        inputStartX = cursorX;
        inputStartY = cursorY;
        inputLine = "";
        flushGraphics();
    }

    /**
     * -1 turns off inputLine trimming on backspace and the key preview drawn by keyPressed.
     */
    private void clearInputStart()
    {
        inputStartX = -1;
    }

    /**
     * Each string is the press cycle of one key: getKeyChar takes the character at repeatCount
     * modulo the string's length.
     */
    private void setLowerKeyMap()
    {
        keyChars[2] = new String("abc2\u0430\u0431\u0432\u0433");
        keyChars[3] = new String("def3\u0434\u0435\u0435\u0436\u0437");
        keyChars[4] = new String("ghi4\u0438\u0439\u043A\u043B");
        keyChars[5] = new String("jkl5\u043C\u043D\u043E");
        keyChars[6] = new String("mno6\u043F\u0440\u0441");
        keyChars[7] = new String("pqrs7\u0442\u0443\u0444\u0445");
        keyChars[8] = new String("tuv8\u0446\u0447\u0448\u0449\u044A");
        keyChars[9] = new String("wxyz9\u044B\u044C\u044D\u044E\u044F");
    }

    /**
     * Same layout as setLowerKeyMap, used when caseMode is 1.
     */
    private void setUpperKeyMap()
    {
        keyChars[2] = new String("ABC2\u0410\u0411\u0412\u0413");
        keyChars[3] = new String("DEF3\u0414\u0415\u0415\u0416\u0417");
        keyChars[4] = new String("GHI4\u0418\u0419\u041A\u041B");
        keyChars[5] = new String("JKL5\u041C\u041D\u041E");
        keyChars[6] = new String("MNO6\u041F\u0420\u0421");
        keyChars[7] = new String("PQRS7\u0422\u0423\u0424\u0425");
        keyChars[8] = new String("TUV8\u0426\u0427\u0428\u0429\u042A");
        keyChars[9] = new String("WXYZ9\u042B\u042C\u042D\u042E\u042F");
    }

    /**
     * super(false) lets the canvas deliver key events to keyPressed. The grid size comes from the
     * clip area in 8x13-pixel cells, for example 132 pixels wide gives 16 columns.
     * buildCommandTable must run after commandNames is set.
     */
    public FileStore()
    {
        super(false);
        state = new StackMachine();
        basePath = "";
        setFullScreenMode(true);
        repeatCount = 0;
        lastKeyTime = 0L;
        keyChars = new String[10];
        keyChars[0] = new String(".,;\"0+-?[]@/:");
        keyChars[1] = new String(" \n1");
        setLowerKeyMap();
        graphics = getGraphics();
        charWidth = 8;
        charHeight = 13;
        columns = graphics.getClipWidth() / charWidth;
        rows = graphics.getClipHeight() / charHeight;
        inputBuffer = new char[16];
        screen = new char[columns][rows];
        clearText();
        readPos = 0;
        writePos = 0;
        keyHeld = false;
        acceptingKeys = true;
        cursorX = 0;
        cursorY = 0;
        prevCursorX = 0;
        prevCursorY = 0;
        inputStartX = -1;
        inputStartY = 0;
        immediateFlush = 0;
        textColor = 0;
        backColor = 0xffffff;
        // 0x0000ff in RGB, so the cursor cell is filled blue with white text.
        cursorBackColor = 255;
        cursorTextColor = 0xffffff;
        holdDelay = 500;
        caseMode = 0;
        penColor = 0;
        // -2 can never be a frame index or the -1 used for a top-level run.
        jumpTarget = -2;
        programRunning = true;
        intRegs = new int[100];
        doubleRegs = new double[100];
        stringRegs = new String[100];
        xMin = -5D;
        xMax = 5D;
        yMin = -2D;
        yMax = 2D;
        echoAllowed = true;
        commandHashes = new int[200];
        commandNames = "sd type type2 type3 cls int double string print prints push pop popx sin cos tan ctg add sub mul div cmp concat scopy line ls fg jmp jmpif loop mov clear ln exp atan asin acos sqrt ret rets del out fs ss graph color color3 label proc inkey hash time grect negativ run isize dsize ssize pushcs savea savet ";
        for(int i = 0; i < 200; i++)
        {
            commandHashes[i] = 0;
        }

        buildCommandTable();
        listOpen = false;
    }

    /**
     * Reads the named file from offset 0, which is one chunk of at most 0x1f400 bytes, and prints
     * it with immediateFlush on so each scroll is shown at once.
     */
    private void typeFile()
    {
        String text = readFile("file:///" + basePath + state.nextWord(), 0, 2);
        immediateFlush = 1;
        printString(text + '\n');
        immediateFlush = 0;
    }

    /**
     * Shows a file one page at a time with proportional-font word wrap, starting at an optional
     * byte offset given after the name. Any key shows the next page, and 'w' clears the screen,
     * prints the page's absolute start offset and returns.
     */
    private void typePagedFile()
    {
        int offset = 0;
        String name = state.nextWord();
        if(state.hasRest())
        {
            state.evalAll();
            offset = state.popInt();
        }
        String chunk = readFile("file:///" + basePath + name, offset, 2);
        int chunkLength = chunk.length();
        int pos = 0;
        int width = getWidth();
        for(; chunkLength > 0;)
        {
            graphics.setColor(backColor);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            int y = 0;
            // absolute position of the page start, reported when leaving with 'w'; offset moves on
            // when the page runs past the loaded chunk
            int pageStart = offset + pos;
            for(int row = 0; row < rows; row++)
            {
                if(chunkLength <= 0)
                {
                    continue;
                }
                String line = new String();
                int lineWidth = 0;
                int isSpace = 0;
                // Adds characters until the measured width reaches the screen width, turning line
                // breaks and '\240' into spaces and skipping a space that follows another space.
                for(int wasSpace = 0; lineWidth < width; wasSpace = isSpace)
                {
                    char c = chunk.charAt(pos);
                    if(c == '\n' || c == '\r' || c == '\240')
                    {
                        c = ' ';
                    }
                    isSpace = 0;
                    if(c == ' ')
                    {
                        isSpace = 1;
                    }
                    if(isSpace != 1 || wasSpace != 1)
                    {
                        line = line + c;
                        lineWidth = font.stringWidth(line);
                    }
                    // On the last row 10 extra pixels are counted per character, so that row fills
                    // sooner.
                    if(row == rows - 1)
                    {
                        lineWidth += 10;
                    }
                    pos++;
                    if(pos < chunkLength)
                    {
                        continue;
                    }
                    // When the loaded chunk runs out mid-row, the next chunk is read from offset +
                    // chunkLength and layout continues from its start.
                    offset += chunkLength;
                    chunk = readFile("file:///" + basePath + name, offset, 2);
                    pos = 0;
                    chunkLength = chunk.length();
                    if(chunkLength == 0)
                    {
                        break;
                    }
                }

                int last = line.length() - 1;
                int breakPos = pos;
                int sawSpace = 0;
// Walks back from the end of the row over the partly fitted last word and the spaces before it,
// stepping breakPos back once per character. For "ab cd" it steps back three characters, leaving
// last at 'b', so the row shows "ab" and pos points at the space.
label0:
                {
                    if(breakPos <= 0)
                    {
                        break label0;
                    }
                    last = line.length() - 1;
                    do
                    {
                        if(last < 0)
                        {
                            break label0;
                        }
                        char c = line.charAt(last);
                        if(c != ' ' && c != '\n' && c != '\r' && c != '\240')
                        {
                            if(sawSpace == 1)
                            {
                                break label0;
                            }
                        } else
                        {
                            sawSpace = 1;
                        }
                        if(breakPos > 0)
                        {
                            breakPos--;
                        }
                        last--;
                    } while(true);
                }
                // With no whitespace in the row, only the overflowing last character is dropped
                // and pos steps back one to show it on the next row.
                if(last < 0)
                {
                    last = line.length() - 1 - 1;
                    pos--;
                } else
                {
                    pos = breakPos;
                }
                line = line.substring(0, last + 1);
                graphics.setColor(backColor);
                graphics.fillRect(0, y, width, charHeight);
                graphics.setColor(textColor);
                graphics.drawString(line, 0, y, 0);
                // Skips spaces and line breaks so the next row does not start with whitespace; the
                // loop ends early if the chunk runs out.
                if(chunkLength > 0 && pos < chunkLength)
                {
                    char c = chunk.charAt(pos);
                    for(; c == ' ' || c == '\n' || c == '\r'; c = chunk.charAt(pos))
                    {
                        pos++;
                        if(pos >= chunkLength)
                        {
                            break;
                        }
                    }

                }
                y += charHeight;
            }

            flushGraphics();
            try
            {
                // Polls every 100 ms because key letters are committed by hasInput itself, not
                // pushed by an event.
                while(!hasInput()) 
                {
                    Thread.sleep(100L);
                }
            }
            catch(InterruptedException e) { }
            char key = (char)readChar();
            if(key == 'w')
            {
                clearScreen();
                flushGraphics();
                printString(Integer.toString(pageStart) + '\n');
                return;
            }
        }

    }

    /**
     * Shows a file in the character grid, one screen of rows-1 word-wrapped rows at a time, and
     * waits for a key between screens. The last row is left for the cursor. holdDelay is lowered
     * to 50 so paging keys commit quickly, and is set back to 500 at the end.
     */
    private void loadFileToScreen()
    {
        printString("loading...");
        holdDelay = 50;
        flushGraphics();
        String name = state.nextWord();
        String chunk = readFile("file:///" + basePath + name, 0, 2);
        int length = chunk.length();
        int offset = 0;
        int pos = 0;
        clearText();
        cursorX = 0;
        cursorY = rows - 1;
        prevCursorX = 0;
        prevCursorY = rows - 1;
        int lastSpace = 0;
        do
        {
            if(pos >= length)
            {
                break;
            }
            for(int row = 0; row < rows - 1; row++)
            {
                if(pos >= length)
                {
                    for(int x = 0; x < columns; x++)
                    {
                        screen[x][row] = ' ';
                    }

                    continue;
                }
                lastSpace = -1;
                int column = 0;
                // Reads up to columns+1 characters, so the character just past the row is seen as
                // well and a row ending at a word boundary is recognised by its space.
                for(; column < columns + 1 && pos < length; pos++)
                {
                    char c = chunk.charAt(pos);
                    if(c == '\n' || c == '\r')
                    {
                        c = ' ';
                    }
                    if(column < columns)
                    {
                        screen[column][row] = c;
                    }
                    if(c == ' ')
                    {
                        lastSpace = column;
                    }
                    column++;
                }

                // When the text runs out in this row the row keeps what it has, and the remaining
                // rows are blanked on later passes.
                if(pos >= length)
                {
                    continue;
                }
                // A row with no space is cut hard: only the extra character read past the row is
                // given back.
                if(lastSpace == -1)
                {
                    pos--;
                    continue;
                }
                // Restarts just after the last space. For example, with 16 columns, a row starting
                // at 0 and a space at column 10, pos is 17 and becomes 17-16+10 = 11.
                pos = (pos - columns) + lastSpace;
                for(int x = lastSpace; x < columns; x++)
                {
                    screen[x][row] = ' ';
                }

            }

            redrawScreen(graphics);
            flushGraphics();
            // A full-sized chunk may mean more of the file follows, so the pause also happens then
            // even if this chunk is used up.
            if(pos < length || length == 0x1f400)
            {
                try
                {
                    while(!hasInput()) 
                    {
                        Thread.sleep(100L);
                    }
                }
                catch(InterruptedException e) { }
                readChar();
            }
            // Reads the next chunk when a full-sized one has been consumed; a shorter chunk ends
            // the loop through the pos >= length check at the top.
            if(length == 0x1f400 && pos >= length)
            {
                pos = 0;
                offset += 0x1f400;
                chunk = readFile("file:///" + basePath + name, offset, 2);
                length = chunk.length();
            }
        } while(true);
        holdDelay = 500;
    }

    private void clearScreen()
    {
        clearText();
        cursorX = 0;
        cursorY = 0;
        prevCursorX = 0;
        prevCursorY = 0;
        redrawScreen(graphics);
    }

    /**
     * callNamedProcedure returns the frame whose ret ends executeUntil; the procedure's result is
     * then printed from the top of the stack.
     */
    private void runAndPrint()
    {
        int frame = state.callNamedProcedure();
        executeUntil(frame);
        printTopValue();
    }

    /**
     * Declares a named int, parsing the optional literal after the name with Integer.parseInt;
     * without one the value is 0.
     */
    private void assignInt()
    {
        String name = state.nextWord();
        int value = 0;
        if(state.hasRest())
        {
            value = Integer.parseInt(state.nextWord());
        }
        state.pushInt(name, value);
    }

    private void assignDouble()
    {
        String name = state.nextWord();
        double value = 0.0D;
        if(state.hasRest())
        {
            value = Double.parseDouble(state.nextWord());
        }
        state.pushDouble(name, value);
    }

    /**
     * The optional value has its quotes removed before storing; without one the string is empty.
     */
    private void assignString()
    {
        String name = state.nextWord();
        String value = new String("");
        if(state.hasRest())
        {
            value = StackMachine.stripQuotes(state.nextWord());
        }
        state.pushString(name, value);
    }

    /**
     * Type codes 1, 2 and 3 mark unnamed int, double and string values; anything else prints
     * "invalid". One value is popped and a newline always follows.
     */
    private void printTopValue()
    {
        int type = state.peekOpType();
        if(type == 1)
        {
            printInt(state.popInt());
        } else
        if(type == 2)
        {
            printDouble(state.popDouble());
        } else
        if(type == 3)
        {
            printString(state.popString());
        } else
        {
            printString("invalid");
        }
        printString("\n");
    }

    /**
     * Evaluates and prints each remaining word on its own, so "print a b" prints two lines.
     */
    private void printAllValues()
    {
        for(; state.hasRest(); printTopValue())
        {
            String token = state.nextWord();
            state.evalToken(token);
        }

    }

    private void pushValues()
    {
        state.evalAll();
    }

    /**
     * Assigns the top of the stack to each named word in turn.
     */
    private void popValues()
    {
        for(; state.hasRest(); state.assignTop(state.nextWord()));
    }

    private void applySin()
    {
        state.evalAll();
        double x = state.popDouble();
        state.pushUnnamedDouble(Math.sin(x));
    }

    /**
     * Computed as sin/cos, so values where cos is 0 give a very large or infinite result.
     */
    private void applyTan()
    {
        state.evalAll();
        double x = state.popDouble();
        state.pushUnnamedDouble(Math.sin(x) / Math.cos(x));
    }

    private void applyCtg()
    {
        state.evalAll();
        double x = state.popDouble();
        state.pushUnnamedDouble(Math.cos(x) / Math.sin(x));
    }

    private void applyCos()
    {
        state.evalAll();
        double x = state.popDouble();
        state.pushUnnamedDouble(Math.cos(x));
    }

    private void applyAdd()
    {
        state.evalAll();
        double d = state.popDouble();
        d += state.popDouble();
        state.pushUnnamedDouble(d);
    }

    /**
     * The value popped first is the right-hand operand: the result is second pop minus first pop.
     */
    private void applySub()
    {
        state.evalAll();
        double d = state.popDouble();
        d = state.popDouble() - d;
        state.pushUnnamedDouble(d);
    }

    /**
     * The first pop is the divisor and the second the dividend.
     */
    private void applyDiv()
    {
        state.evalAll();
        double d = state.popDouble();
        d = state.popDouble() / d;
        state.pushUnnamedDouble(d);
    }

    private void applyMul()
    {
        state.evalAll();
        double d = state.popDouble();
        d *= state.popDouble();
        state.pushUnnamedDouble(d);
    }

    /**
     * mov target source: evaluates the source onto the stack, then assigns the top to the target.
     */
    private void moveVariable()
    {
        String target = state.nextWord();
        String source = state.nextWord();
        state.evalToken(source);
        state.assignTop(target);
    }

    /**
     * Natural log without a library call. x is scaled into [1, 10] by powers of ten, adding -ln10
     * or +ln10 per step. Then ln x = 2 times the sum of y^(2k+1)/(2k+1) with y = (x-1)/(x+1),
     * stopping at a term no larger than 1e-15. For example 0.05 is multiplied twice to 5, giving y
     * = 4/6 and scale = -2*ln10. Input 0 or less pushes 0.
     */
    private void applyLn()
    {
        state.evalAll();
        double ln10 = 2.3025850929940459D;
        double x = state.popDouble();
        double sum = 0.0D;
        double scale = 0.0D;
        if(x > 0.0D)
        {
label0:
            {
                do
                {
                    if(x >= 1.0D)
                    {
                        break label0;
                    }
                    scale -= ln10;
                    x *= 10D;
                } while(true);
            }
label1:
            {
                do
                {
                    if(x <= 10D)
                    {
                        break label1;
                    }
                    scale += ln10;
                    x /= 10D;
                } while(true);
            }
            double power = (x - 1.0D) / (x + 1.0D);
            double square = power * power;
            double divisor = 1.0D;
            double term;
            do
            {
                term = power / divisor;
                sum += term;
                power *= square;
                divisor += 2D;
            } while(term > 1E-015D);
            sum *= 2D;
        }
        state.pushUnnamedDouble(sum + scale);
    }

    /**
     * e^x from the Taylor series 1 + x + x^2/2! + ..., stopping at a term no larger than 1e-15. A
     * negative input is summed as its positive and then inverted, which avoids alternating terms.
     */
    private void applyExp()
    {
        state.evalAll();
        double power = state.popDouble();
        double sum = 1.0D;
        double factorial = 1.0D;
        double n = 1.0D;
        double x = power;
        boolean negative = false;
        if(power < 0.0D)
        {
            power = -power;
            x = -x;
            negative = true;
        }
        double term;
        do
        {
            term = power / factorial;
            n++;
            factorial *= n;
            power *= x;
            sum += term;
        } while(term > 1E-015D);
        if(negative)
        {
            sum = 1.0D / sum;
        }
        state.pushUnnamedDouble(sum);
    }

    /**
     * Reduces the argument before the alternating series x - x^3/3 + x^5/5 ... . A negative
     * argument uses atan(-x) = -atan(x), an argument above 1 uses pi/2 - atan(1/x), and one above
     * 0.5 is shifted by atan(0.5) using the addition formula. For example 2 becomes 0.5, the
     * series gives about 0.4636, and the result is pi/2 - 0.4636 = 1.1071.
     */
    private static double arctan(double x)
    {
        boolean inverted = false;
        boolean negative = false;
        double offset = 0.0D;
        if(x < 0.0D)
        {
            x = -x;
            negative = true;
        }
        if(x > 1.0D)
        {
            x = 1.0D / x;
            inverted = true;
        }
        if(x > 0.5D)
        {
            offset = 0.46364760900080609D;
            x = (x - 0.5D) / (1.0D + 0.5D * x);
        }
        double square = x * x;
        double divisor = 1.0D;
        double sign = 1.0D;
        double sum = 0.0D;
        double term;
        do
        {
            term = x / divisor;
            x *= square;
            divisor += 2D;
            sum += sign * term;
            sign = 0.0D - sign;
        } while(term > 1E-015D);
        double result = sum + offset;
        if(inverted)
        {
            result = 1.5707963267948966D - result;
        }
        if(negative)
        {
            result = -result;
        }
        return result;
    }

    private void applyAtan()
    {
        state.evalAll();
        double x = state.popDouble();
        state.pushUnnamedDouble(arctan(x));
    }

    /**
     * Uses asin x = atan(x/sqrt(1-x^2)). For x = 1 the quotient is infinity, which arctan inverts
     * to 0, so the result is pi/2.
     */
    private void applyAsin()
    {
        state.evalAll();
        double x = state.popDouble();
        state.pushUnnamedDouble(arctan(x / Math.sqrt(1.0D - x * x)));
    }

    private void applyAcos()
    {
        state.evalAll();
        double x = state.popDouble();
        state.pushUnnamedDouble(1.5707963267948966D - arctan(x / Math.sqrt(1.0D - x * x)));
    }

    private void applySqrt()
    {
        state.evalAll();
        double x = state.popDouble();
        state.pushUnnamedDouble(Math.sqrt(x));
    }

    /**
     * Arguments are x1 y1 x2 y2, popped in reverse. The line is drawn off screen and shows only
     * after fg or another flush.
     */
    private void drawLine()
    {
        state.evalAll();
        int y2 = state.popInt();
        int x2 = state.popInt();
        int y1 = state.popInt();
        int x1 = state.popInt();
        graphics.setColor(penColor);
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Appends the file's text to the program and collects labels again, so jmp and calls can reach
     * labels in the new text.
     */
    private void loadScript()
    {
        String url = "file:///" + basePath + state.nextWord();
        String text = readFile(url, 0, 2);
        state.appendText(text);
        state.collectLabels();
    }

    /**
     * Moves the statement end to the label, so executeUntil reads its next statement there; a
     * missing word or an unknown label leaves execution where it is.
     */
    private void jump()
    {
        if(!state.hasRest())
        {
            return;
        }
        int position = state.findSymbol(state.nextWord());
        if(position < 0)
        {
            return;
        } else
        {
            state.setStatementEnd(position);
            return;
        }
    }

    /**
     * The condition is popped before the label is read, so it is consumed even when no jump
     * happens; zero means no jump.
     */
    private void jumpIf()
    {
        int condition = state.popInt();
        if(condition == 0)
        {
            return;
        }
        if(!state.hasRest())
        {
            return;
        }
        int position = state.findSymbol(state.nextWord());
        if(position < 0)
        {
            return;
        } else
        {
            state.setStatementEnd(position);
            return;
        }
    }

    /**
     * loop var label: the word must classify as a name (kind 4). A named int (type 4) or double
     * (type 5) is decremented, and execution jumps back while the result is above 0. With a
     * counter of 3 and the loop after the body, the body runs three times: jumps at 2 and 1, then
     * falls through at 0.
     */
    private void loopStatement()
    {
        String name = state.nextWord();
        int kind = state.classifyToken(name);
        if(kind != 4)
        {
            return;
        }
        int cell = state.findVar(name);
        double value = 0.0D;
        if(cell >= 0)
        {
            int type = state.getOpType(cell);
            if(type == 4)
            {
                value = state.getIntValue(cell) - 1;
                state.setIntValue(cell, (int)value);
            }
            if(type == 5)
            {
                value = state.getDoubleValue(cell) - 1.0D;
                state.setDoubleValue(cell, value);
            }
        }
        if(value > 0.0D)
        {
            int position = state.findSymbol(state.nextWord());
            if(position < 0)
            {
                return;
            } else
            {
                state.setStatementEnd(position);
                return;
            }
        } else
        {
            return;
        }
    }

    private void clearStack()
    {
        state.reset();
    }

    /**
     * Opens and closes a fixed path through the File class; an IOException ends the call quietly.
     */
    private static void createPicturesFile()
    {
        File file = new File();
        try
        {
            int handle = file.open("0:/Pictures/0.txt");
            file.close(handle);
        }
        catch(IOException e)
        {
            return;
        }
    }

    /**
     * Assigns a block result to each remaining word, in the order the words appear.
     */
    private void popArguments()
    {
        while(state.hasRest()) 
        {
            String name = state.nextWord();
            state.assignBlockResult(name);
        }
    }

    private void setBasePath()
    {
        if(state.hasRest())
        {
            basePath = state.nextWord();
        } else
        {
            basePath = "0:/Lib/";
        }
    }

    /**
     * Maps the pixel column to x = xMin + column*(xMax-xMin)/width and runs the named routine with x
     * on the stack. It then maps the popped y to a screen row. For example, with y from -2 to 2 on a
     * 160-pixel screen, y = 0 gives row 80.
     */
    private int computeGraphY(String routine, double left, double top, double xRange, double yRange, int width, int height, int column)
    {
        double x = left + (column * xRange) / width;
        state.pushUnnamedDouble(x);
        executeCommand(routine);
        double y = state.popDouble();
        return (int)(((top - y) / yRange) * height);
    }

    /**
     * Samples the named routine once per pixel column and joins neighbouring samples with lines.
     * The statement end is saved first and restored before every sample and at the end, because
     * each call moves it and the statement after graph must still run next.
     */
    private void drawGraph()
    {
        graphics.setColor(penColor);
        String routine = state.nextWord();
        state.findSymbol(routine);
        int statementEnd = state.getStatementEnd();
        int width = graphics.getClipWidth();
        int height = graphics.getClipHeight();
        double left = xMin;
        double right = xMax;
        double bottom = yMin;
        double top = yMax;
        double xRange = right - left;
        double yRange = top - bottom;
        int prevX = 0;
        int prevY = computeGraphY(routine, left, top, xRange, yRange, width, height, 0);
        for(int x = 1; x < width; x++)
        {
            state.setStatementEnd(statementEnd);
            int y = computeGraphY(routine, left, top, xRange, yRange, width, height, x);
            graphics.drawLine(prevX, prevY, x, y);
            prevX = x;
            prevY = y;
        }

        flushGraphics();
        state.setStatementEnd(statementEnd);
    }

    private void setColor()
    {
        state.evalAll();
        penColor = state.popInt();
    }

    private void setRgbColor()
    {
        state.evalAll();
        int blue = state.popInt();
        int green = state.popInt();
        int red = state.popInt();
        // Packs the three components as 0xRRGGBB, for example 255 128 0 gives 0xff8000.
        penColor = (red << 16) + (green << 8) + blue;
    }

    /**
     * proc name type var ...: skips the first word, then declares each type and name pair with a
     * zero or empty value and binds it with assignBlockResult. A type other than int, double or
     * string declares nothing before that binding.
     */
    private void declareVariables()
    {
        String name = state.nextWord();
        if(!state.hasRest())
        {
            return;
        }
        do
        {
            if(!state.hasRest())
            {
                return;
            }
            String type = state.nextWord();
            name = state.nextWord();
            if(type.equals("int"))
            {
                state.pushInt(name, 0);
            }
            if(type.equals("double"))
            {
                state.pushDouble(name, 0.0D);
            }
            if(type.equals("string"))
            {
                state.pushString(name, "");
            }
            state.assignBlockResult(name);
        } while(true);
    }

    /**
     * Pushes -1, 0 or 1 as the first argument is less than, equal to or greater than the second.
     * If either is NaN, no test holds and nothing is pushed.
     */
    private void compareValues()
    {
        state.evalAll();
        double right = state.popDouble();
        double left = state.popDouble();
        if(left == right)
        {
            state.pushUnnamedInt(0);
        }
        if(left < right)
        {
            state.pushUnnamedInt(-1);
        }
        if(left > right)
        {
            state.pushUnnamedInt(1);
        }
    }

    /**
     * The second string is popped first, so the push keeps the argument order.
     */
    private void concatStrings()
    {
        state.evalAll();
        String second = state.popString();
        String first = state.popString();
        state.pushUnnamedString(first + second);
    }

    /**
     * scopy text start end, with end exclusive as in String.substring; for example "hello" 1 3
     * gives "el".
     */
    private void substringCopy()
    {
        state.evalAll();
        int end = state.popInt();
        int start = state.popInt();
        String text = state.popString();
        state.pushUnnamedString(text.substring(start, end));
    }

    /**
     * Finds the nearest return cell (type 7) and depth cell (type 8) from the top of the stack.
     * Unless both exist and are adjacent, it returns the return cell's index (possibly -1) without
     * unwinding anything. Otherwise it saves the results by type, pops the stack down to the
     * recorded depth, pushes the results back, resumes at the stored position and returns the
     * return cell's index.
     */
    private int returnFromCall(int count)
    {
        int returnCell = state.getOpCount() - 1;
        do
        {
            if(returnCell < 0)
            {
                break;
            }
            if(state.getOpType(returnCell) == 7)
            {
                break;
            }
            returnCell--;
        } while(true);
        int depthCell = state.getOpCount() - 1;
        do
        {
            if(depthCell < 0)
            {
                break;
            }
            if(state.getOpType(depthCell) == 8)
            {
                break;
            }
            depthCell--;
        } while(true);
        if(returnCell < 0 || depthCell < 0 || Math.abs(returnCell - depthCell) != 1)
        {
            return returnCell;
        }
        int resumeAt = state.getIntValue(returnCell);
        int depth = state.getIntValue(depthCell);
        if(depth < 0)
        {
            depth = 0;
        }
        int intCount = 0;
        int doubleCount = 0;
        int stringCount = 0;
        // -1 takes the values from the remaining words, a positive count pops them from the stack
        do
        {
            if(!(count == -1 && state.hasRest() || count > 0))
            {
                break;
            }
            if(count > 0)
            {
                // Only types 1, 2 and 3 are saved; a cell of another type uses up one of the count
                // without being kept.
                int type = state.getOpType(state.getOpCount() - 1);
                if(type == 1)
                {
                    intRegs[intCount++] = state.popInt();
                }
                if(type == 2)
                {
                    doubleRegs[doubleCount++] = state.popDouble();
                }
                if(type == 3)
                {
                    stringRegs[stringCount++] = state.popString();
                }
                count--;
            } else
            {
                String word = state.nextWord();
                int kind = state.classifyToken(word);
                // Literal words are parsed by kind, and named words (kind 4) read the variable's
                // current value by its stored type 4, 5 or 6.
                if(kind == 1)
                {
                    intRegs[intCount++] = Integer.parseInt(word);
                }
                if(kind == 2)
                {
                    doubleRegs[doubleCount++] = Double.parseDouble(word);
                }
                if(kind == 3)
                {
                    stringRegs[stringCount++] = StackMachine.stripQuotes(word);
                }
                if(kind == 4)
                {
                    int cell = state.findVar(word);
                    int type = state.getOpType(cell);
                    if(type == 4)
                    {
                        intRegs[intCount++] = state.getIntValue(cell);
                    }
                    if(type == 5)
                    {
                        doubleRegs[doubleCount++] = state.getDoubleValue(cell);
                    }
                    if(type == 6)
                    {
                        stringRegs[stringCount++] = state.getStringValue(cell);
                    }
                }
            }
        } while(true);
        do
        {
            if(state.getOpCount() == depth)
            {
                break;
            }
            state.popOp();
        } while(true);
        // Pushed ints go below doubles, and doubles below strings. Within a type the order
        // reverses what was collected, so popped values keep their order, while "ret 1 2" leaves 1
        // on top.
        for(int n = intCount - 1; n >= 0; n--)
        {
            state.pushUnnamedInt(intRegs[n]);
        }

        for(int n = doubleCount - 1; n >= 0; n--)
        {
            state.pushUnnamedDouble(doubleRegs[n]);
        }

        for(int n = stringCount - 1; n >= 0; n--)
        {
            state.pushUnnamedString(stringRegs[n]);
        }

        state.setStatementEnd(resumeAt);
        return returnCell;
    }

    /**
     * inkey a b: for each name, collects one typed line up to Enter (10), echoing it through
     * putChar so it builds inputLine, then pushes the line and assigns it to the name.
     */
    private void readInputLine()
    {
        do
        {
            String name = state.nextWord();
            int key = 0;
            markInputStart();
            try
            {
                while(key != 10)
                {
                    while(!hasInput()) 
                    {
                        Thread.sleep(100L);
                    }
                    key = readChar();
                    if(key != -1 && key != 10)
                    {
                        putChar((char)key, graphics);
                        flushGraphics();
                    }
                }
            }
            catch(InterruptedException e) { }
            state.pushUnnamedString(inputLine);
            putChar('\n', graphics);
            clearInputStart();
            if(name != "")
            {
                state.assignTop(name);
            }
        } while(state.hasRest());
    }

    /**
     * Prints the hashCode of the next word, the same value buildCommandTable stores for command
     * names.
     */
    private void printHash()
    {
        printString(Integer.toString(state.nextWord().hashCode()) + '\n');
    }

    private void printTime()
    {
        printString(Long.toString(System.currentTimeMillis()) + '\n');
    }

    /**
     * Argument order is xmin ymin xmax ymax, popped in reverse.
     */
    private void setGraphRange()
    {
        state.evalAll();
        yMax = state.popDouble();
        xMax = state.popDouble();
        yMin = state.popDouble();
        xMin = state.popDouble();
    }

    /**
     * Swaps the text-area and cursor colour pairs and redraws the text area.
     */
    private void invertColors()
    {
        int saved = textColor;
        textColor = cursorTextColor;
        cursorTextColor = saved;
        saved = backColor;
        backColor = cursorBackColor;
        cursorBackColor = saved;
        redrawScreen(graphics);
    }

    private void setIntArraySize()
    {
        state.evalAll();
        int size = state.popInt();
        state.setIntArraySize(size);
    }

    private void setDoubleArraySize()
    {
        state.evalAll();
        int size = state.popInt();
        state.setDoubleArraySize(size);
    }

    private void setStringArraySize()
    {
        state.evalAll();
        int size = state.popInt();
        state.setStringArraySize(size);
    }

    /**
     * A linear scan over the stored hashes. It returns the last index with an equal hash, or -1,
     * which executeCommand treats as a label call.
     */
    private int findCommand(String name)
    {
        int hash = name.hashCode();
        int found = -1;
        for(int k = 0; k < commandCount; k++)
        {
            if(commandHashes[k] == hash)
            {
                found = k;
            }
        }

        return found;
    }

    /**
     * Splits commandNames at spaces and stores each name's hash at its position; inserting a name
     * shifts the case number of every later command.
     */
    private void buildCommandTable()
    {
        int start = 0;
        int count = 0;
        int length;
        for(length = commandNames.length(); start < length;)
        {
            int end = commandNames.indexOf(' ', start + 1);
            String name = commandNames.substring(start, end);
            start = end + 1;
            commandHashes[count] = name.hashCode();
            count++;
        }

        commandCount = count;
    }

    /**
     * Runs statements from the current statement end until the text ends, the program is stopped,
     * or a ret sets jumpTarget to frame. jumpTarget starts at -2 so that it can never equal -1, the
     * value used for a top-level run.
     */
    private void executeUntil(int frame)
    {
        int position = state.getStatementEnd();
        int length = state.getTextLength();
        jumpTarget = -2;
        do
        {
            if(position >= length)
            {
                break;
            }
            if(frame == jumpTarget)
            {
                break;
            }
            if(!programRunning)
            {
                break;
            }
            String statement = state.readStatement(position);
            executeCommand(statement);
            position = state.getStatementEnd();
        } while(true);
    }

    /**
     * The first word selects the handler, and the handlers read the rest of the statement from
     * state. After any command, a positive pending error prints STOP:ERR and halts the running
     * program.
     */
    private void executeCommand(String statement)
    {
        String word = state.takeFirstWord(statement);
        int index = findCommand(word);
        // case numbers are positions in commandNames
        switch(index)
        {
        case 28: // jmpif
            jumpIf();
            break;

        case 21: // cmp
            compareValues();
            break;

        case 22: // concat
            concatStrings();
            break;

        case 23: // scopy
            substringCopy();
            break;

        case 47: // label
        case 54: // run
            break;

        case 24: // line
            drawLine();
            break;

        case 26: // fg
            flushGraphics();
            break;

        case 25: // ls
            loadScript();
            break;

        case 27: // jmp
            jump();
            break;

        case 29: // loop
            loopStatement();
            break;

        case 30: // mov
            moveVariable();
            break;

        case 11: // pop
            popValues();
            break;

        case 12: // popx
            popArguments();
            break;

        case 31: // clear
            clearStack();
            break;

        case 42: // fs
            break;

        case 13: // sin
            applySin();
            break;

        case 14: // cos
            applyCos();
            break;

        case 15: // tan
            applyTan();
            break;

        case 16: // ctg
            applyCtg();
            break;

        case 32: // ln
            applyLn();
            break;

        case 33: // exp
            applyExp();
            break;

        case 34: // atan
            applyAtan();
            break;

        case 35: // asin
            applyAsin();
            break;

        case 36: // acos
            applyAcos();
            break;

        case 37: // sqrt
            applySqrt();
            break;

        case 5: // int
            assignInt();
            break;

        case 6: // double
            assignDouble();
            break;

        case 7: // string
            assignString();
            break;

        case 45: // color
            setColor();
            break;

        case 46: // color3
            setRgbColor();
            break;

        case 17: // add
            applyAdd();
            break;

        case 18: // sub
            applySub();
            break;

        case 19: // mul
            applyMul();
            break;

        case 20: // div
            applyDiv();
            break;

        case 48: // proc
            declareVariables();
            break;

        case 38: // ret
            jumpTarget = returnFromCall(-1);
            break;

        // The count is the last value evaluated from the remaining words, and that many stack
        // values are returned.
        case 39: // rets
            state.evalAll();
            int count = state.popInt();
            jumpTarget = returnFromCall(count);
            break;

        case 0: // sd
            setBasePath();
            break;

        case 1: // type
            typeFile();
            break;

        case 2: // type2
            loadFileToScreen();
            break;

        case 3: // type3
            typePagedFile();
            break;

        case 4: // cls
            clearScreen();
            break;

        case 8: // print
            printAllValues();
            break;

        case 41: // out
            runAndPrint();
            break;

        case 9: // prints
            printTopValue();
            break;

        case 10: // push
            pushValues();
            break;

        case 44: // graph
            drawGraph();
            break;

        case 49: // inkey
            readInputLine();
            break;

        case 40: // del
            createPicturesFile();
            break;

        case 50: // hash
            printHash();
            break;

        case 51: // time
            printTime();
            break;

        case 52: // grect
            setGraphRange();
            break;

        case 53: // negativ
            invertColors();
            break;

        case 55: // isize
            setIntArraySize();
            break;

        case 56: // dsize
            setDoubleArraySize();
            break;

        case 57: // ssize
            setStringArraySize();
            break;

        case 58: // pushcs
            state.pushUnnamedString(savedInput);
            break;

        case 59: // savea
            writeScriptFile(false, 2);
            break;

        case 60: // savet
            writeScriptFile(true, 2);
            break;

        case 43: // ss
            printString(state.getRest() + '\n');
            break;

        // Evaluates the remaining words as arguments before the block is pushed, then runs the
        // label's body.
        default:
            // not a command: call a label of that name
            int position = state.findSymbol(word);
            if(position >= 0)
            {
                state.evalAll();
                // executeUntil(frame) runs the label's body until a ret in it returns this same
                // frame index through jumpTarget.
                int frame = state.pushBlock();
                state.setStatementEnd(position);
                executeUntil(frame);
            }
            break;
        }
        int error = state.takeError();
        if(error > 0)
        {
            printString("STOP:ERR=" + error);
            flushGraphics();
            programRunning = false;
        }
    }

    /**
     * A typed run restarts the whole program text from position 0. Any other line is run as a
     * single command. Either runs even after an error or a stop halted the last one, so that a
     * typed procedure call still runs its body.
     */
    private void executeLine(String line)
    {
        closeList();
        programRunning = true;
        if(line.equals("run"))
        {
            state.setStatementEnd(0);
            executeUntil(-1);
        } else
        {
            executeCommand(line);
        }
        printString(">");
        markInputStart();
    }

    public final void start()
    {
        running = true;
        // Set before the thread starts, because run() uses it at once.
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Main loop of the canvas thread. It polls every 50 ms so held multi-tap letters are committed
     * by hasInput, echoes each character, and on Enter runs the finished line.
     */
    public final void run()
    {
        graphics.setFont(font);
        clearText();
        cursorX = 0;
        cursorY = 0;
        prevCursorX = 0;
        prevCursorY = 0;
        redrawScreen(graphics);
        printString("CoLIn v 1.1a\n>");
        markInputStart();
        flushGraphics();
        do
        {
            if(!running)
            {
                break;
            }
            if(hasInput())
            {
                char c = (char)readChar();
                echoAllowed = false;
                putChar(c, graphics);
                flushGraphics();
                echoAllowed = true;
                if(c == '\n')
                {
                    // A line with no ';' is run directly as one command or as run.
                    if(inputLine.indexOf(";") < 0)
                    {
                        executeLine(inputLine);
                    } else
                    {
                        // A line holding ';' is appended to the program text temporarily and run
                        // from its own start offset. The old text is restored afterwards, and
                        // labels are collected again so that labels from the line do not stay
                        // visible. savedInput briefly holds the old text, then keeps the line for
                        // pushcs, taken before the run: putChar appends its output to inputLine.
                        int textEnd = state.getTextLength();
                        String line = inputLine;
                        savedInput = state.getText();
                        state.appendText(inputLine);
                        state.collectLabels();
                        state.setStatementEnd(textEnd);
                        programRunning = true;
                        clearInputStart();
                        executeUntil(-1);
                        state.setText(savedInput);
                        savedInput = line;
                        state.collectLabels();
                        printString(">");
                        markInputStart();
                    }
                }
            }
            try
            {
                Thread.sleep(50L);
            }
            catch(InterruptedException e) { }
        } while(true);
    }

    /**
     * Ends both the input loop and any program running in executeUntil at its next statement.
     */
    public final void stop()
    {
        running = false;
        programRunning = false;
    }

    /**
     * Commits the pending multi-tap letter once holdDelay ms have passed since the last press.
     * This runs on the interpreter thread while keyPressed runs on the event thread, so
     * acceptingKeys blocks new digit presses during the commit. The key label on row 0 is
     * repainted from the buffer.
     */
    private boolean hasInput()
    {
        if(System.currentTimeMillis() - lastKeyTime >= holdDelay && keyHeld)
        {
            acceptingKeys = false;
            char letter = getKeyChar(lastKey, repeatCount);
            drawKeyLabel(0, lastKey, -1);
            enqueueChar(letter);
            lastKey = 0;
            keyHeld = false;
            acceptingKeys = true;
        }
        if(readPos != writePos)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Returns -1 when the buffer is empty, otherwise the next character with readPos wrapping from
     * 15 to 0.
     */
    private int readChar()
    {
        if(readPos == writePos)
        {
            return -1;
        }
        char c = inputBuffer[readPos++];
        if(readPos > 15)
        {
            readPos = 0;
        }
        return c;
    }

    /**
     * The keys KEY_NUM0..KEY_NUM9 index keyChars. repeatCount wraps with modulo, so each
     * extra press cycles through the key's letters. Any other key gives '\0', which enqueueChar
     * drops.
     */
    private char getKeyChar(int keyCode, int repeat)
    {
        if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            int count;
            if((count = keyChars[keyCode - KEY_NUM0].length()) == 0)
            {
                return '\001';
            } else
            {
                return keyChars[keyCode - KEY_NUM0].charAt(repeat % count);
            }
        } else
        {
            return '\0';
        }
    }

    /**
     * Drops 0. The first character of an empty input line opens the word list for that letter, and
     * any later character closes it; inputLine is checked before this character is echoed.
     */
    private void enqueueChar(char c)
    {
        if(c == 0)
        {
            return;
        }
        if(inputLine.length() == 0)
        {
            openWordList(c);
            drawList();
        } else
        {
            closeList();
        }
        inputBuffer[writePos++] = c;
        if(writePos > 15)
        {
            writePos = 0;
        }
    }

    /**
     * Shows the key's letters along the row, with the selected letter highlighted. A negative
     * selected repaints those cells from the screen buffer.
     */
    private void drawKeyLabel(int row, int keyCode, int selected)
    {
        if(keyCode < KEY_NUM0 || keyCode > KEY_NUM9)
        {
            return;
        }
        String letters = keyChars[keyCode - KEY_NUM0];
        int count = letters.length();
        for(int column = 0; column < count; column++)
        {
            if(selected < 0)
            {
                drawScreenCell(column, row, graphics);
                continue;
            }
            int fill, glyph;
            if(column != selected)
            {
                fill = cursorBackColor;
                glyph = cursorTextColor;
            } else
            {
                fill = backColor;
                glyph = textColor;
            }
            char c = letters.charAt(column);
            drawCell(column, row, fill, glyph, graphics, c);
        }

    }

    /**
     * Key code -1 queues a backspace. Other negative codes only move or pick in the open word
     * list: FIRE types the rest of the chosen word. Digit keys use multi-tap: a different key
     * first commits the previous key's pending letter, and the same key while held moves to its
     * next letter. While a line is being collected, the chosen letter is previewed at the cursor
     * and the key's letters are shown on row 0.
     */
    public final void keyPressed(int keyCode)
    {
        int action = getGameAction(keyCode);
        if(keyCode < 0)
        {
            if(keyCode == -1)
            {
                enqueueChar('\b');
            }
            if(listOpen)
            {
                if(action == DOWN)
                {
                    selectNext();
                }
                if(action == UP)
                {
                    selectPrevious();
                }
                if(action == FIRE)
                {
                    typeListItem();
                    return;
                }
            }
            return;
        }
        if(!acceptingKeys)
        {
            return;
        }
        char c;
        // '#' toggles between the lower and upper key maps.
        if(keyCode == KEY_POUND)
        {
            caseMode = 1 - caseMode;
            if(caseMode == 0)
            {
                setLowerKeyMap();
            }
            if(caseMode == 1)
            {
                setUpperKeyMap();
            }
            return;
        }
        long now = System.currentTimeMillis();
        if(keyCode != lastKey)
        {
            if(keyHeld)
            {
                c = getKeyChar(lastKey, repeatCount);
                enqueueChar(c);
                drawKeyLabel(0, lastKey, -1);
            }
            repeatCount = 0;
            lastKey = keyCode;
            keyHeld = true;
        } else
        if(keyHeld)
        {
            repeatCount++;
        } else
        {
            repeatCount = 0;
        }
        lastKeyTime = now;
        if(inputStartX >= 0 && echoAllowed)
        {
            c = getKeyChar(lastKey, repeatCount);
            drawCell(cursorX, cursorY, cursorBackColor, cursorTextColor, graphics, c);
            drawKeyLabel(0, lastKey, repeatCount);
            flushGraphics();
        }
    }

    private static int lowByte(char c)
    {
        return c % 256;
    }

    private static int highByte(char c)
    {
        return c / 256;
    }

    /**
     * Chars below 256 become their low byte. Chars in the 0x0400 block are moved by a fixed offset
     * that depends on the mode, for example mode 2 maps 0x0410 (low byte 16) to 192, and every
     * other char becomes 0. Codes above 127 are shifted down by 256 to fit a signed byte.
     */
    private byte encodeChar(char c, int mode)
    {
        int low = lowByte(c);
        int high = highByte(c);
        int code = 0;
        if(high == 0)
        {
            code = low;
        } else
        {
            if(high == 4 && mode == 1)
            {
                if(low >= 16 && low <= 63)
                {
                    code = low + 112;
                }
                if(low >= 64 && low <= 79)
                {
                    code = low + 160;
                }
            }
            if(high == 4 && mode == 2)
            {
                if(low >= 16 && low <= 79)
                {
                    code = low + 176;
                }
            }
        }
        if(code > 127)
        {
            code -= 256;
        }
        return (byte)code;
    }

    /**
     * Undoes encodeChar for the same mode, for example mode 2 turns byte 192 into 176 less and
     * adds 1024, giving 0x0410; values outside the mapped ranges pass through unchanged.
     */
    private static char decodeChar(int value, int mode)
    {
        int code = value;
        if(mode == 1)
        {
            if(value >= 128 && value <= 175)
            {
                code = (value - 112) + 1024;
            }
            if(value >= 224 && value <= 239)
            {
                code = (value - 160) + 1024;
            }
        }
        if(mode == 2 && value >= 192 && value <= 255)
        {
            code = (value - 176) + 1024;
        }
        return (char)code;
    }

    /**
     * Encodes each char to one byte and writes length bytes over a Connector stream; any exception
     * ends the call with nothing reported.
     */
    public final void writeFile(String url, int mode, String text)
    {
        int length = text.length();
        byte bytes[] = new byte[length + 1];
        for(int i = 0; i < length; i++)
        {
            bytes[i] = encodeChar(text.charAt(i), mode);
        }

        try
        {
            StreamConnection connection = (StreamConnection)Connector.open(url, Connector.WRITE);
            OutputStream output = connection.openOutputStream();
            output.write(bytes, 0, length);
            output.flush();
            output.close();
            connection.close();
        }
        catch(Exception e)
        {
            return;
        }
    }

    /**
     * The file name is the next word, after which the remaining words are evaluated, or else it is
     * popped from the stack; the text is popped after it. Overwriting closes, deletes and reopens
     * the file, and either way the bytes are written after a seek to the current end.
     */
    private void writeScriptFile(boolean overwrite, int mode)
    {
        String name;
        if(state.hasRest())
        {
            name = state.nextWord();
            state.evalAll();
        } else
        {
            name = state.popString();
        }
        String text = state.popString();
        int length = text.length();
        byte bytes[] = new byte[length];
        for(int i = 0; i < length;)
        {
            bytes[i] = encodeChar(text.charAt(i), mode);
            i++;
        }

        File file = new File();
        try
        {
            int handle = file.open(basePath + name);
            if(overwrite)
            {
                file.close(handle);
                File.delete(basePath + name);
                handle = file.open(basePath + name);
            }
            file.seek(handle, file.length(handle));
            file.write(handle, bytes, 0, length);
            file.close(handle);
            return;
        }
        catch(IOException e)
        {
            return;
        }
    }

    /**
     * Starts at the byte offset and reads at most 0x1f400 bytes, sizing the buffer from available().
     * Each byte becomes one char through decodeChar with the mode. Any exception leaves the empty
     * result.
     */
    public final String readFile(String url, int offset, int mode)
    {
        String text = new String();
        try
        {
            StreamConnection connection = (StreamConnection)Connector.open(url, Connector.READ);
            InputStream input = connection.openInputStream();
            input.skip(offset);
            int length;
            if((length = input.available()) > 0x1f400)
            {
                length = 0x1f400;
            }
            byte bytes[] = new byte[length];
            char chars[] = new char[length];
            new DataInputStream(input).readFully(bytes, 0, length);
            for(int i = 0; i < length;)
            {
                // Java bytes are signed, so adding 256 puts each value in 0 to 255 before
                // decodeChar.
                int value = bytes[i];
                if(value < 0)
                {
                    value += 256;
                }
                chars[i] = decodeChar(value, mode);
                i++;
            }

            text = new String(chars);
            input.close();
            connection.close();
        }
        catch(Exception e) { }
        return text;
    }

}
