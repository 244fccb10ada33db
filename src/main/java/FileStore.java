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

    boolean running;

    Font font;

    String keyChars[];

    int lastKey;
    int repeatCount;
    int holdDelay;
    int jumpTarget;

    long lastKeyTime;

    char inputBuffer[];

    char screen[][];

    int readPos;
    int writePos;
    int cursorX;
    int cursorY;
    int prevCursorX;
    int prevCursorY;
    int inputStartX;
    int inputStartY;

    boolean keyHeld;
    boolean acceptingKeys;

    int charWidth;
    int charHeight;
    int immediateFlush;
    int caseMode;
    int columns;
    int rows;

    Graphics graphics;

    String inputLine;

    int textColor;
    int cursorTextColor;
    int backColor;
    int cursorBackColor;
    int penColor;

    StackMachine state;

    String basePath;

    boolean programRunning;

    boolean echoAllowed;

    double xMin, xMax, yMin, yMax;

    int intRegs[];
    double doubleRegs[];
    String stringRegs[];

    int commandHashes[];
    int commandCount;
    String commandNames;

    int listLength;
    int maxItemWidth;
    int visibleRows;
    int selectedIndex;
    int scrollTop;
    int listCount;

    String listItems[];
    boolean listOpen;

    String savedInput;

    /**
     * Any open list is closed first so that its cells are restored from the screen buffer. At most
     * rows/2 items are shown at once.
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
     * Must be called no more times than the size given to openList.
     */
    private void addListItem(String s)
    {
        listItems[listCount] = s;
        listCount++;
        int i = s.length();
        if(maxItemWidth < i)
        {
            maxItemWidth = i;
        }
    }

    private void drawList()
    {
        if(!listOpen)
        {
            return;
        }
        for(int i = 0; i < visibleRows; i++)
        {
            int j = listItems[i + scrollTop].length();
            int k, i1, j1;
            // Unselected items use textColor as fill and backColor as glyph, the reverse of the
            // text area.
            if(i + scrollTop != selectedIndex)
            {
                k = textColor;
                i1 = backColor;
            } else
            {
                k = cursorBackColor;
                i1 = cursorTextColor;
            }
            for(int k1 = 0; k1 < maxItemWidth; k1++)
            {
                if(k1 < j)
                {
                    j1 = listItems[i + scrollTop].charAt(k1);
                } else
                {
                    j1 = ' ';
                }
                // The list is drawn against the right edge, as wide as its longest item.
                drawCell(columns - maxItemWidth + k1, i, k, i1, graphics, (char)j1);
            }

        }

    }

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
     * Clamps at the last item and scrolls so that the selection stays in the visible rows.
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
     * Repaints the cells under the list from the screen buffer.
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
        int i = 0;
        int j = 0;
        int length = commandNames.length();
        while(i < length)
        {
            int k1 = commandNames.indexOf(' ', i + 1);
            String s = commandNames.substring(i, k1);
            i = k1 + 1;
            if(c == s.charAt(0))
            {
                j++;
            }
        }

        if(j == 0)
        {
            closeList();
            return;
        }
        openList(j);
        int l = 0;
        while(l < length)
        {
            int j1 = commandNames.indexOf(' ', l + 1);
            String s1 = commandNames.substring(l, j1);
            l = j1 + 1;
            if(c == s1.charAt(0))
            {
                addListItem(s1);
            }
        }

    }

    /**
     * Starts from index 1 because the first letter of the item has already been typed.
     */
    private void typeListItem()
    {
        int i = listItems[selectedIndex].length();
        for(int j = 1; j < i; j++)
        {
            enqueueChar(listItems[selectedIndex].charAt(j));
        }

    }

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
     * Moves every row up one. inputStartY follows the text so that the input start still points at
     * the same characters.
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

    private void drawCell(int i, int j, int k, int l, Graphics graphics1, char c)
    {
        int i1 = i * charWidth;
        int j1 = j * charHeight;
        graphics1.setColor(k);
        graphics1.fillRect(i1, j1, charWidth, charHeight);
        graphics1.setColor(l);
        graphics1.drawChar(c, i1 + 3, j1, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * In the text area, backColor is the cell fill and textColor the glyph, matching redrawScreen.
     * The cursor cell uses cursorBackColor as its fill.
     */
    private void drawScreenCell(int i, int j, Graphics graphics1)
    {
        int k = 0;
        int l = 0;
        int i1 = 0;
        if(i != cursorX || j != cursorY)
        {
            k = backColor;
            l = textColor;
        } else
        {
            k = cursorBackColor;
            l = cursorTextColor;
        }
        char c = screen[i][j];
        drawCell(i, j, k, l, graphics1, c);
    }

    /**
     * The old cursor cell is repainted as plain text before the new one is drawn.
     */
    private void updateCursor(Graphics graphics1)
    {
        drawScreenCell(prevCursorX, prevCursorY, graphics1);
        drawScreenCell(cursorX, cursorY, graphics1);
        prevCursorX = cursorX;
        prevCursorY = cursorY;
    }

    private void redrawScreen(Graphics graphics1)
    {
        graphics1.setColor(backColor);
        graphics1.fillRect(0, 0, graphics1.getClipWidth(), graphics1.getClipHeight());
        graphics1.setColor(textColor);
        for(int i = 0; i < rows; i++)
        {
            for(int j = 0; j < columns; j++)
            {
                graphics1.drawChar(screen[j][i], j * charWidth + 3, i * charHeight, Graphics.HCENTER | Graphics.TOP);
            }

        }

    }

    /**
     * Characters other than '\n' and '\b' are also appended to inputLine, and markInputStart
     * clears it. A backspace never moves before the input start, and trims inputLine only while
     * input is active. It wraps to the end of the row above.
     */
    private void putChar(char c, Graphics graphics1)
    {
        if(c == '\n')
        {
            cursorX = 0;
            cursorY++;
        } else
        if(c == '\b')
        {
            if(cursorX != inputStartX || cursorY != inputStartY)
            {
                if(inputStartX >= 0)
                {
                    int i = inputLine.length();
                    if(i > 0)
                    {
                        inputLine = inputLine.substring(0, inputLine.length() - 1);
                    }
                }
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
            inputLine = (new StringBuffer()).append(inputLine).append(c).toString();
            cursorX++;
            if(cursorX > columns - 1)
            {
                cursorX = 0;
                cursorY++;
            }
        }
        // Writing past the last row scrolls the text up one row and repaints everything.
        if(cursorY > rows - 1)
        {
            cursorY = rows - 1;
            scrollTextUp();
            redrawScreen(graphics1);
        }
        updateCursor(graphics);
    }

    private void printString(String s)
    {
        int i = s.length();
        for(int j = 0; j < i; j++)
        {
            char c = s.charAt(j);
            putChar(c, graphics);
        }

    }

    private void printInt(int i)
    {
        String s = Integer.toString(i);
        printString(s);
    }

    private void printDouble(double d)
    {
        String s = Double.toString(d);
        printString(s);
    }

    /**
     * Backspace cannot go before this position.
     */
    private void markInputStart()
    {
        inputStartX = cursorX;
        inputStartY = cursorY;
        inputLine = "";
        flushGraphics();
    }

    /**
     * -1 marks that no line is being edited. It turns off the inputLine trimming on backspace and
     * the key preview.
     */
    private void clearInputStart()
    {
        inputStartX = -1;
    }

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
        // Character grid from the display size. For example, a 128x160 display gives 16 columns
        // and 12 rows.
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
        cursorBackColor = 255;
        cursorTextColor = 0xffffff;
        holdDelay = 500;
        caseMode = 0;
        penColor = 0;
        // -2 can never match a frame index or the -1 used for top-level runs.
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
     * immediateFlush makes each scroll flush at once while a whole file is printed.
     */
    private void typeFile()
    {
        String s = readFile((new StringBuffer()).append("file:///").append(basePath).append(state.nextWord()).toString(), 0, 2);
        immediateFlush = 1;
        printString((new StringBuffer()).append(s.toString()).append('\n').toString());
        immediateFlush = 0;
    }

    /**
     * Shows the file one page at a time from an optional start offset, wrapped by pixel width in
     * the current font. Only a 'w' key leaves the page loop, printing the absolute offset of the
     * page's start so that it can be passed in again.
     */
    private void typePagedFile()
    {
        int i = 0;
        String s = state.nextWord();
        if(state.hasRest())
        {
            state.evalAll();
            i = state.popInt();
        }
        String s1 = readFile((new StringBuffer()).append("file:///").append(basePath).append(s).toString(), i, 2);
        int j = s1.length();
        int k = 0;
        int l = 0;
        int i1 = 0;
        int j1 = getWidth();
        for(; j > 0;)
        {
            graphics.setColor(backColor);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            int k1 = 0;
            // absolute position of the page start, reported when leaving with 'w'; i moves on
            // when the page runs past the loaded chunk
            int i2 = i + k;
            for(int j2 = 0; j2 < rows; j2++)
            {
                if(j <= 0)
                {
                    continue;
                }
                String s2 = new String();
                int k2 = 0;
                int l2 = 0;
                for(int i3 = 0; k2 < j1; i3 = l2)
                {
                    char c = s1.charAt(k);
                    if(c == '\n' || c == '\r' || c == '\240')
                    {
                        c = ' ';
                    }
                    l2 = 0;
                    if(c == ' ')
                    {
                        l2 = 1;
                    }
                    // Runs of spaces collapse to one: a space is added only if the previous
                    // character was not one.
                    if(l2 != 1 || i3 != 1)
                    {
                        s2 = (new StringBuffer()).append(s2).append(c).toString();
                        k2 = font.stringWidth(s2);
                    }
                    // The last row is treated as 10 pixels narrower than the others.
                    if(j2 == rows - 1)
                    {
                        k2 += 10;
                    }
                    k++;
                    if(k < j)
                    {
                        continue;
                    }
                    // When the loaded chunk runs out mid-row, the next chunk is read from offset i
                    // + j and layout continues from its start.
                    i += j;
                    s1 = readFile((new StringBuffer()).append("file:///").append(basePath).append(s).toString(), i, 2);
                    k = 0;
                    j = s1.length();
                    if(j == 0)
                    {
                        break;
                    }
                }

                int j3 = (s2.length() - 1) + 0;
                int k3 = k;
                int l3 = 0;
// Walks back from the end of the row to the last whitespace, so that the word crossing the edge
// moves to the next row.
label0:
                {
                    if(k3 <= 0)
                    {
                        break label0;
                    }
                    j3 = s2.length() - 1;
                    do
                    {
                        if(j3 < 0)
                        {
                            break label0;
                        }
                        char c1 = s2.charAt(j3);
                        if(c1 != ' ' && c1 != '\n' && c1 != '\r' && c1 != '\240')
                        {
                            if(l3 == 1)
                            {
                                break label0;
                            }
                        } else
                        {
                            l3 = 1;
                        }
                        if(k3 > 0)
                        {
                            k3--;
                        }
                        j3--;
                    } while(true);
                }
                // With no whitespace in the row, only the overflowing last character is dropped
                // and k steps back one to show it on the next row.
                if(j3 < 0)
                {
                    j3 = s2.length() - 1 - 1;
                    k--;
                } else
                {
                    k = k3;
                }
                s2 = s2.substring(0, j3 + 1);
                graphics.setColor(backColor);
                graphics.fillRect(0, k1, j1, charHeight);
                graphics.setColor(textColor);
                graphics.drawString(s2, 0, k1, 0);
                if(j > 0 && k < j)
                {
                    char c2 = s1.charAt(k);
                    for(; c2 == ' ' || c2 == '\n' || c2 == '\r'; c2 = s1.charAt(k))
                    {
                        k++;
                        if(k >= j)
                        {
                            break;
                        }
                    }

                }
                k1 += charHeight;
            }

            flushGraphics();
            try
            {
                while(!hasInput()) 
                {
                    Thread.sleep(100L);
                }
            }
            catch(InterruptedException interruptedexception) { }
            char c3 = (char)readChar();
            if(c3 == 'w')
            {
                clearScreen();
                flushGraphics();
                printString((new StringBuffer()).append(Integer.toString(i2)).append('\n').toString());
                return;
            }
        }

    }

    /**
     * Word-wraps the file into rows-1 screen rows per page and waits for a key between pages.
     * holdDelay is lowered to 50 while paging so that one press is committed quickly, and restored
     * to 500 at the end.
     */
    private void loadFileToScreen()
    {
        printString("loading...");
        holdDelay = 50;
        flushGraphics();
        String s = state.nextWord();
        String s1 = readFile((new StringBuffer()).append("file:///").append(basePath).append(s).toString(), 0, 2);
        int i = s1.length();
        int j = 0;
        int k = 0;
        clearText();
        cursorX = 0;
        cursorY = rows - 1;
        prevCursorX = 0;
        prevCursorY = rows - 1;
        int l = 0;
        do
        {
            if(k >= i)
            {
                break;
            }
            for(int i1 = 0; i1 < rows - 1; i1++)
            {
                if(k >= i)
                {
                    for(int j2 = 0; j2 < columns; j2++)
                    {
                        screen[j2][i1] = ' ';
                    }

                    continue;
                }
                l = -1;
                int j1 = 0;
                // Reads up to columns+1 characters. The extra one tells whether the row ended at a
                // word break.
                for(; j1 < columns + 1 && k < i; k++)
                {
                    char c = s1.charAt(k);
                    if(c == '\n' || c == '\r')
                    {
                        c = ' ';
                    }
                    if(j1 < columns)
                    {
                        screen[j1][i1] = c;
                    }
                    if(c == ' ')
                    {
                        l = j1;
                    }
                    j1++;
                }

                if(k >= i)
                {
                    continue;
                }
                // With no space in the row, the character after the last column (not shown) starts
                // the next row.
                if(l == -1)
                {
                    k--;
                    continue;
                }
                // Restarts just after the last space. For example, with 16 columns, a row starting
                // at 0 and a space at column 10, k is 17 and becomes 17-16+10 = 11.
                k = (k - columns) + l;
                for(int k1 = l; k1 < columns; k1++)
                {
                    screen[k1][i1] = ' ';
                }

            }

            redrawScreen(graphics);
            flushGraphics();
            // readFile returns at most 0x1f400 (128000) characters. A result of exactly that
            // length is treated as possibly more data, and the next chunk is read from the
            // advanced offset.
            if(k < i || i == 0x1f400)
            {
                try
                {
                    while(!hasInput()) 
                    {
                        Thread.sleep(100L);
                    }
                }
                catch(InterruptedException interruptedexception) { }
                readChar();
            }
            if(i == 0x1f400 && k >= i)
            {
                k = 0;
                j += 0x1f400;
                s1 = readFile((new StringBuffer()).append("file:///").append(basePath).append(s).toString(), j, 2);
                i = s1.length();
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

    private void runAndPrint()
    {
        int i = state.callNamedProcedure();
        executeUntil(i);
        printTopValue();
    }

    private void assignInt()
    {
        String s = state.nextWord();
        int i = 0;
        if(state.hasRest())
        {
            i = Integer.parseInt(state.nextWord());
        }
        state.pushInt(s, i);
    }

    private void assignDouble()
    {
        String s = state.nextWord();
        double d = 0.0D;
        if(state.hasRest())
        {
            d = Double.parseDouble(state.nextWord());
        }
        state.pushDouble(s, d);
    }

    private void assignString()
    {
        String s = state.nextWord();
        String s1 = new String("");
        if(state.hasRest())
        {
            s1 = StackMachine.stripQuotes(state.nextWord());
        }
        state.pushString(s, s1);
    }

    private void printTopValue()
    {
        int i = state.peekOpType();
        if(i == 1)
        {
            printInt(state.popInt());
        } else
        if(i == 2)
        {
            printDouble(state.popDouble());
        } else
        if(i == 3)
        {
            printString(state.popString());
        } else
        {
            printString("invalid");
        }
        printString("\n");
    }

    private void printAllValues()
    {
        for(; state.hasRest(); printTopValue())
        {
            String s = state.nextWord();
            state.evalToken(s);
        }

    }

    private void pushValues()
    {
        state.evalAll();
    }

    private void popValues()
    {
        for(; state.hasRest(); state.assignTop(state.nextWord()));
    }

    private void applySin()
    {
        state.evalAll();
        double d = state.popDouble();
        double d1 = Math.sin(d);
        state.pushUnnamedDouble(d1);
    }

    private void applyTan()
    {
        state.evalAll();
        double d = state.popDouble();
        double d1 = Math.sin(d) / Math.cos(d);
        state.pushUnnamedDouble(d1);
    }

    private void applyCtg()
    {
        state.evalAll();
        double d = state.popDouble();
        double d1 = Math.cos(d) / Math.sin(d);
        state.pushUnnamedDouble(d1);
    }

    private void applyCos()
    {
        state.evalAll();
        double d = state.popDouble();
        double d1 = Math.cos(d);
        state.pushUnnamedDouble(d1);
    }

    private void applyAdd()
    {
        double d = 0.0D;
        state.evalAll();
        d = state.popDouble();
        d += state.popDouble();
        state.pushUnnamedDouble(d);
    }

    /**
     * Subtracts the top value from the value below it.
     */
    private void applySub()
    {
        double d = 0.0D;
        state.evalAll();
        d = state.popDouble();
        d = state.popDouble() - d;
        state.pushUnnamedDouble(d);
    }

    private void applyDiv()
    {
        double d = 0.0D;
        state.evalAll();
        d = state.popDouble();
        d = state.popDouble() / d;
        state.pushUnnamedDouble(d);
    }

    private void applyMul()
    {
        double d = 0.0D;
        state.evalAll();
        d = state.popDouble();
        d *= state.popDouble();
        state.pushUnnamedDouble(d);
    }

    private void moveVariable()
    {
        String s = state.nextWord();
        String s1 = state.nextWord();
        state.evalToken(s1);
        state.assignTop(s);
    }

    /**
     * Scales x by powers of 10 into [1, 10], adding or subtracting ln 10 each time. It then sums
     * 2*(y + y^3/3 + ...) with y = (x-1)/(x+1). For example, 0.05 becomes 5 with -2 ln 10 added.
     * An input of 0 or below gives 0.
     */
    private void applyLn()
    {
        state.evalAll();
        double d = 2.3025850929940459D;
        double d1 = state.popDouble();
        double d2 = 0.0D;
        double d3 = 0.0D;
        if(d1 > 0.0D)
        {
label0:
            {
                do
                {
                    if(d1 >= 1.0D)
                    {
                        break label0;
                    }
                    d3 -= d;
                    d1 *= 10D;
                } while(true);
            }
label1:
            {
                do
                {
                    if(d1 <= 10D)
                    {
                        break label1;
                    }
                    d3 += d;
                    d1 /= 10D;
                } while(true);
            }
            double d4 = (d1 - 1.0D) / (d1 + 1.0D);
            double d5 = d4 * d4;
            double d6 = 1.0D;
            double d7;
            do
            {
                d7 = d4 / d6;
                d2 += d7;
                d4 *= d5;
                d6 += 2D;
            } while(d7 > 1E-015D);
            d2 *= 2D;
        }
        double d8 = d2 + d3;
        state.pushUnnamedDouble(d8);
    }

    private void applyExp()
    {
        state.evalAll();
        double d = state.popDouble();
        double d1 = 1.0D;
        double d2 = 1.0D;
        double d3 = 1.0D;
        double d4 = d;
        boolean flag = false;
        // A negative argument is summed as e^|x| and inverted, which keeps every series term
        // positive.
        if(d < 0.0D)
        {
            d = -d;
            d4 = -d4;
            flag = true;
        }
        double d5;
        do
        {
            d5 = d / d2;
            d3++;
            d2 *= d3;
            d *= d4;
            d1 += d5;
        } while(d5 > 1E-015D);
        if(flag)
        {
            d1 = 1.0D / d1;
        }
        state.pushUnnamedDouble(d1);
    }

    /**
     * Reduces the argument before the series: odd symmetry for negatives, pi/2 - atan(1/x) above
     * 1, and atan(0.5) + atan((x-0.5)/(1+0.5x)) above 0.5. The series then runs with |x| <= 0.5.
     */
    private static double arctan(double d)
    {
        double d1 = d;
        boolean flag = false;
        boolean flag1 = false;
        double d2 = 0.0D;
        if(d1 < 0.0D)
        {
            d1 = -d1;
            flag1 = true;
        }
        if(d1 > 1.0D)
        {
            d1 = 1.0D / d1;
            flag = true;
        }
        if(d1 > 0.5D)
        {
            d2 = 0.46364760900080609D;
            d1 = (d1 - 0.5D) / (1.0D + 0.5D * d1);
        }
        double d3 = d1 * d1;
        double d4 = 1.0D;
        double d5 = 1.0D;
        double d6 = 0.0D;
        double d7;
        do
        {
            d7 = d1 / d4;
            d1 *= d3;
            d4 += 2D;
            d6 += d5 * d7;
            d5 = 0.0D - d5;
        } while(d7 > 1E-015D);
        double d8 = d6 + d2;
        if(flag)
        {
            d8 = 1.5707963267948966D - d8;
        }
        if(flag1)
        {
            d8 = -d8;
        }
        return d8;
    }

    private void applyAtan()
    {
        state.evalAll();
        double d = state.popDouble();
        double d1 = arctan(d);
        state.pushUnnamedDouble(d1);
    }

    /**
     * At |x| = 1 the quotient is infinite and arctan returns pi/2 with the sign. For |x| > 1 the
     * square root is NaN.
     */
    private void applyAsin()
    {
        state.evalAll();
        double d = state.popDouble();
        double d2 = arctan(d / Math.sqrt(1.0D - d * d));
        state.pushUnnamedDouble(d2);
    }

    private void applyAcos()
    {
        state.evalAll();
        double d = state.popDouble();
        double d1 = 1.5707963267948966D - arctan(d / Math.sqrt(1.0D - d * d));
        state.pushUnnamedDouble(d1);
    }

    private void applySqrt()
    {
        state.evalAll();
        double d = state.popDouble();
        double d1 = Math.sqrt(d);
        state.pushUnnamedDouble(d1);
    }

    /**
     * Operands are popped in reverse, so they are given in the order x1 y1 x2 y2.
     */
    private void drawLine()
    {
        state.evalAll();
        int i = state.popInt();
        int j = state.popInt();
        int k = state.popInt();
        int l = state.popInt();
        graphics.setColor(penColor);
        graphics.drawLine(l, k, j, i);
    }

    private void loadScript()
    {
        String s = (new StringBuffer()).append("file:///").append(basePath).append(state.nextWord()).toString();
        String s1 = readFile(s, 0, 2);
        state.appendText(s1.toString());
        state.collectLabels();
    }

    private void jump()
    {
        if(!state.hasRest())
        {
            return;
        }
        int i = state.findSymbol(state.nextWord());
        if(i < 0)
        {
            return;
        } else
        {
            state.setStatementEnd(i);
            return;
        }
    }

    /**
     * Pops the condition and jumps only when it is nonzero. An unknown label continues with the
     * next statement.
     */
    private void jumpIf()
    {
        int i = state.popInt();
        if(i == 0)
        {
            return;
        }
        if(!state.hasRest())
        {
            return;
        }
        int j = state.findSymbol(state.nextWord());
        if(j < 0)
        {
            return;
        } else
        {
            state.setStatementEnd(j);
            return;
        }
    }

    /**
     * Decrements the named int or double variable and jumps to the label while the new value is
     * above 0. A counter of 3 sends control back twice and falls through on the third pass. A
     * token that is not a name, or an unknown variable, never jumps.
     */
    private void loopStatement()
    {
        String s = state.nextWord();
        int i = state.classifyToken(s);
        if(i != 4)
        {
            return;
        }
        int j = state.findVar(s);
        double d = 0.0D;
        if(j >= 0)
        {
            int k = state.getOpType(j);
            if(k == 4)
            {
                d = state.getIntValue(j) - 1;
                state.setIntValue(j, (int)d);
            }
            if(k == 5)
            {
                d = state.getDoubleValue(j) - 1.0D;
                state.setDoubleValue(j, d);
            }
        }
        if(d > 0.0D)
        {
            int l = state.findSymbol(state.nextWord());
            if(l < 0)
            {
                return;
            } else
            {
                state.setStatementEnd(l);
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

    private static void createPicturesFile()
    {
        File file = new File();
        try
        {
            int i = file.open("0:/Pictures/0.txt");
            file.close(i);
        }
        catch(IOException ioexception)
        {
            return;
        }
    }

    private void popArguments()
    {
        while(state.hasRest()) 
        {
            String s = state.nextWord();
            state.assignBlockResult(s);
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
     * Maps pixel column k to x = xMin + k*(xMax-xMin)/width and runs the named routine with x on
     * the stack. It then maps the popped y to a screen row. For example, with y from -2 to 2 on a
     * 160-pixel screen, y = 0 gives row 80.
     */
    private int computeGraphY(String s, double d, double d1, double d2, double d3, int i, int j, int k)
    {
        double d4 = d + (k * d2) / i;
        state.pushUnnamedDouble(d4);
        executeCommand(s);
        double d5 = state.popDouble();
        return (int)(((d1 - d5) / d3) * j);
    }

    private void drawGraph()
    {
        graphics.setColor(penColor);
        String s = state.nextWord();
        state.findSymbol(s);
        int i = state.getStatementEnd();
        int j = graphics.getClipWidth();
        int k = graphics.getClipHeight();
        double d = xMin;
        double d1 = xMax;
        double d2 = yMin;
        double d3 = yMax;
        double d4 = d1 - d;
        double d5 = d3 - d2;
        int l = 0;
        int i1 = computeGraphY(s, d, d3, d4, d5, j, k, 0);
        for(int j1 = 1; j1 < j; j1++)
        {
            // The statement end is restored before every sample, because calling the routine moves
            // it.
            state.setStatementEnd(i);
            int k1 = computeGraphY(s, d, d3, d4, d5, j, k, j1);
            graphics.drawLine(l, i1, j1, k1);
            l = j1;
            i1 = k1;
        }

        flushGraphics();
        state.setStatementEnd(i);
    }

    private void setColor()
    {
        state.evalAll();
        penColor = state.popInt();
    }

    /**
     * Operands are in the order red green blue. For example, 255 128 0 gives 0xFF8000. Values are
     * not masked.
     */
    private void setRgbColor()
    {
        state.evalAll();
        int i = state.popInt();
        int j = state.popInt();
        int k = state.popInt();
        penColor = (k << 16) + (j << 8) + i;
    }

    /**
     * The first word is read and dropped. The rest are read as type/name pairs, each declared with
     * a zero or empty value.
     */
    private void declareVariables()
    {
        String s = state.nextWord();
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
            String s1 = state.nextWord();
            s = state.nextWord();
            if(s1.equals("int"))
            {
                state.pushInt(s, 0);
            }
            if(s1.equals("double"))
            {
                state.pushDouble(s, 0.0D);
            }
            if(s1.equals("string"))
            {
                state.pushString(s, "");
            }
            state.assignBlockResult(s);
        } while(true);
    }

    private void compareValues()
    {
        state.evalAll();
        double d = state.popDouble();
        double d1 = state.popDouble();
        if(d1 == d)
        {
            state.pushUnnamedInt(0);
        }
        if(d1 < d)
        {
            state.pushUnnamedInt(-1);
        }
        if(d1 > d)
        {
            state.pushUnnamedInt(1);
        }
    }

    private void concatStrings()
    {
        state.evalAll();
        String s = state.popString();
        String s1 = state.popString();
        s = (new StringBuffer()).append(s1).append(s).toString();
        state.pushUnnamedString(s);
    }

    /**
     * Operands are in the order string start end, giving string.substring(start, end).
     */
    private void substringCopy()
    {
        state.evalAll();
        int i = state.popInt();
        int j = state.popInt();
        String s = state.popString();
        String s1 = s.substring(j, i);
        state.pushUnnamedString(s1);
    }

    /**
     * Returns to the caller of a label call. The topmost op of type 7 holds the statement position
     * to resume at, and the topmost op of type 8 holds the stack depth to restore. Both must sit
     * next to each other, or nothing is popped and the index of the type-7 op (-1 if none) is
     * returned. Since executeUntil(-1) stops when jumpTarget equals -1, a ret with no frame ends a
     * top-level run.
     */
    private int returnFromCall(int i)
    {
        int j = state.getOpCount() - 1;
        do
        {
            if(j < 0)
            {
                break;
            }
            if(state.getOpType(j) == 7)
            {
                break;
            }
            j--;
        } while(true);
        int k = j;
        int l = state.getOpCount() - 1;
        do
        {
            if(l < 0)
            {
                break;
            }
            if(state.getOpType(l) == 8)
            {
                break;
            }
            l--;
        } while(true);
        if(j < 0 || l < 0 || Math.abs(j - l) != 1)
        {
            return k;
        }
        int i1 = state.getIntValue(j);
        int j1 = state.getIntValue(l);
        if(j1 < 0)
        {
            j1 = 0;
        }
        int k1 = 0;
        int l1 = 0;
        int i2 = 0;
        int j2 = i;
        // -1 takes the values from the remaining words, a positive count pops them from the stack
        do
        {
            if(!(j2 == -1 && state.hasRest() || j2 > 0))
            {
                break;
            }
            if(j2 > 0)
            {
                int k2 = state.getOpType(state.getOpCount() - 1);
                if(k2 == 1)
                {
                    intRegs[k1++] = state.popInt();
                }
                if(k2 == 2)
                {
                    doubleRegs[l1++] = state.popDouble();
                }
                if(k2 == 3)
                {
                    stringRegs[i2++] = state.popString();
                }
                j2--;
            } else
            {
                String s = state.nextWord();
                int l2 = state.classifyToken(s);
                if(l2 == 1)
                {
                    intRegs[k1++] = Integer.parseInt(s);
                }
                if(l2 == 2)
                {
                    doubleRegs[l1++] = Double.parseDouble(s);
                }
                if(l2 == 3)
                {
                    stringRegs[i2++] = StackMachine.stripQuotes(s);
                }
                if(l2 == 4)
                {
                    int i3 = state.findVar(s);
                    int j3 = state.getOpType(i3);
                    if(j3 == 4)
                    {
                        intRegs[k1++] = state.getIntValue(i3);
                    }
                    if(j3 == 5)
                    {
                        doubleRegs[l1++] = state.getDoubleValue(i3);
                    }
                    if(j3 == 6)
                    {
                        stringRegs[i2++] = state.getStringValue(i3);
                    }
                }
            }
        } while(true);
        // Pops everything down to the saved depth, which also removes the frame ops, and only then
        // pushes the collected values back.
        do
        {
            if(state.getOpCount() == j1)
            {
                break;
            }
            state.popOp();
        } while(true);
        // Values are pushed back grouped by type: ints first, then doubles, then strings, each
        // group in its collected order. Mixed-type results therefore come back grouped rather than
        // interleaved. Each group holds at most 100 values, the size of the register arrays.
        for(int l3 = k1 - 1; l3 >= 0; l3--)
        {
            state.pushUnnamedInt(intRegs[l3]);
        }

        for(int i4 = l1 - 1; i4 >= 0; i4--)
        {
            state.pushUnnamedDouble(doubleRegs[i4]);
        }

        for(int j4 = i2 - 1; j4 >= 0; j4--)
        {
            state.pushUnnamedString(stringRegs[j4]);
        }

        state.setStatementEnd(i1);
        return k;
    }

    /**
     * Reads one line per remaining word until a newline (code 10), echoing each character. The
     * line is pushed as a string and then assigned to that name.
     */
    private void readInputLine()
    {
        do
        {
            String s = state.nextWord();
            int i = 0;
            markInputStart();
            try
            {
                while(i != 10)
                {
                    while(!hasInput()) 
                    {
                        Thread.sleep(100L);
                    }
                    i = readChar();
                    if(i != -1 && i != 10)
                    {
                        putChar((char)i, graphics);
                        flushGraphics();
                    }
                }
            }
            catch(InterruptedException interruptedexception) { }
            state.pushUnnamedString(inputLine);
            putChar('\n', graphics);
            clearInputStart();
            if(s != "")
            {
                state.assignTop(s);
            }
        } while(state.hasRest());
    }

    /**
     * Prints the same String.hashCode value that findCommand compares.
     */
    private void printHash()
    {
        String s = state.nextWord();
        int i = s.hashCode();
        String s1 = Integer.toString(i);
        printString((new StringBuffer()).append(s1).append('\n').toString());
    }

    private void printTime()
    {
        Long long1 = new Long(System.currentTimeMillis());
        String s = long1.toString();
        printString((new StringBuffer()).append(s).append('\n').toString());
    }

    /**
     * Operands are in the order xMin yMin xMax yMax.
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
     * Swaps the fill and glyph colours with their cursor counterparts, so calling it twice
     * restores the colours. From the defaults, the text fill becomes 255 and the glyphs white.
     */
    private void invertColors()
    {
        int i = textColor;
        textColor = cursorTextColor;
        cursorTextColor = i;
        i = backColor;
        backColor = cursorBackColor;
        cursorBackColor = i;
        redrawScreen(graphics);
    }

    private void setIntArraySize()
    {
        state.evalAll();
        int i = state.popInt();
        state.setIntArraySize(i);
    }

    private void setDoubleArraySize()
    {
        state.evalAll();
        int i = state.popInt();
        state.setDoubleArraySize(i);
    }

    private void setStringArraySize()
    {
        state.evalAll();
        int i = state.popInt();
        state.setStringArraySize(i);
    }

    /**
     * Compares hashCode values only. If two names share a hash, the later position wins.
     */
    private int findCommand(String s)
    {
        int i = s.hashCode();
        int j = -1;
        for(int k = 0; k < commandCount; k++)
        {
            if(commandHashes[k] == i)
            {
                j = k;
            }
        }

        return j;
    }

    /**
     * Stores the hashCode of each name at its position. Inserting a name shifts every later
     * position and so every case number in executeCommand. The table holds at most 200 names.
     */
    private void buildCommandTable()
    {
        int i = 0;
        int j = 0;
        int k;
        for(k = commandNames.length(); i < k;)
        {
            int l = commandNames.indexOf(' ', i + 1);
            String s = commandNames.substring(i, l);
            i = l + 1;
            commandHashes[j] = s.hashCode();
            j++;
        }

        commandCount = j;
    }

    /**
     * Runs statements from the current statement end until the text ends, the program is stopped,
     * or a ret sets jumpTarget to i. jumpTarget starts at -2 so that it can never equal -1, the
     * value used for a top-level run.
     */
    private void executeUntil(int i)
    {
        int j = state.getStatementEnd();
        int k = state.getTextLength();
        jumpTarget = -2;
        do
        {
            if(j >= k)
            {
                break;
            }
            if(i == jumpTarget)
            {
                break;
            }
            if(!programRunning)
            {
                break;
            }
            String s = state.readStatement(j);
            executeCommand(s);
            j = state.getStatementEnd();
        } while(true);
    }

    private void executeCommand(String s)
    {
        String s1 = state.takeFirstWord(s);
        int i = findCommand(s1);
        // case numbers are positions in commandNames
        switch(i)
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

        // Inside a program, label and run do nothing. A typed run is handled in executeLine.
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

        case 39: // rets
            state.evalAll();
            int j = state.popInt();
            jumpTarget = returnFromCall(j);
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
            printString((new StringBuffer()).append(state.getRest()).append('\n').toString());
            break;

        default:
            // not a command: call a label of that name
            int k = state.findSymbol(s1);
            if(k >= 0)
            {
                state.evalAll();
                // executeUntil(l) runs the label's body until a ret in it returns this same frame
                // index through jumpTarget.
                int l = state.pushBlock();
                state.setStatementEnd(k);
                executeUntil(l);
            }
            break;
        }
        // The error is checked after every command, and any positive code halts the running
        // program with a STOP message.
        int i1 = state.takeError();
        if(i1 > 0)
        {
            printString((new StringBuffer()).append("STOP:ERR=").append(i1).toString());
            flushGraphics();
            programRunning = false;
        }
    }

    /**
     * A typed run restarts the whole program text from position 0. Any other line is run as a
     * single command. Either runs even after an error or a stop halted the last one, so that a
     * typed procedure call still runs its body.
     */
    private void executeLine(String s)
    {
        closeList();
        programRunning = true;
        if(s.equals("run"))
        {
            state.setStatementEnd(0);
            executeUntil(-1);
        } else
        {
            executeCommand(s);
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
                    int i;
                    // inputLine holds no '\n', because putChar never appends one.
                    if((i = inputLine.indexOf(";")) < 0)
                    {
                        executeLine(inputLine);
                    } else
                    {
                        // A line holding ';' is appended to the program text temporarily and run
                        // from its own start offset. The old text is restored afterwards, and
                        // labels are collected again so that labels from the line do not stay
                        // visible. savedInput briefly holds the old text, then keeps the line for
                        // pushcs, taken before the run: putChar appends its output to inputLine.
                        int j = state.getTextLength();
                        String s = inputLine;
                        savedInput = state.getText();
                        state.appendText(inputLine);
                        state.collectLabels();
                        state.setStatementEnd(j);
                        programRunning = true;
                        clearInputStart();
                        executeUntil(-1);
                        state.setText(savedInput);
                        savedInput = s;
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
            catch(InterruptedException interruptedexception) { }
        } while(true);
    }

    /**
     * Clearing programRunning also ends any executeUntil loop.
     */
    public final void stop()
    {
        running = false;
        programRunning = false;
    }

    /**
     * Besides polling, this also commits a multi-tap key once holdDelay ms have passed since its
     * last press. Every wait loop must therefore keep calling hasInput, or a held key is never
     * typed.
     */
    private boolean hasInput()
    {
        long l;
        if((l = System.currentTimeMillis()) - lastKeyTime >= holdDelay && keyHeld)
        {
            // keyPressed ignores digit keys while the pending key is committed, so lastKey and
            // repeatCount cannot change mid-commit.
            acceptingKeys = false;
            char c = getKeyChar(lastKey, repeatCount);
            drawKeyLabel(0, lastKey, -1);
            enqueueChar(c);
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

    private int readChar()
    {
        // Equal read and write positions mean the ring buffer is empty. Both positions wrap to 0
        // after 15.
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
    private char getKeyChar(int i, int j)
    {
        if(i >= KEY_NUM0 && i <= KEY_NUM9)
        {
            int k;
            if((k = keyChars[i - KEY_NUM0].length()) == 0)
            {
                return '\001';
            } else
            {
                return keyChars[i - KEY_NUM0].charAt(j % k);
            }
        } else
        {
            return '\0';
        }
    }

    private void enqueueChar(char c)
    {
        if(c == 0)
        {
            return;
        }
        // The first letter of an empty line opens the list of command names that start with it.
        // Any later letter closes the list.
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
     * Shows the key's letters along row i, with letter k highlighted. A negative k repaints those
     * cells from the screen buffer.
     */
    private void drawKeyLabel(int i, int j, int k)
    {
        if(j < KEY_NUM0 || j > KEY_NUM9)
        {
            return;
        }
        String s = keyChars[j - KEY_NUM0];
        int l = s.length();
        for(int i1 = 0; i1 < l; i1++)
        {
            if(k < 0)
            {
                drawScreenCell(i1, i, graphics);
                continue;
            }
            int j1, k1;
            if(i1 != k)
            {
                j1 = cursorBackColor;
                k1 = cursorTextColor;
            } else
            {
                j1 = backColor;
                k1 = textColor;
            }
            char c = s.charAt(i1);
            drawCell(i1, i, j1, k1, graphics, c);
        }

    }

    public final void keyPressed(int i)
    {
        int j = getGameAction(i);
        // Negative codes are not letter keys. Code -1 types a backspace. While the word list is
        // open, the DOWN, UP and FIRE game actions move the selection or type the selected item.
        if(i < 0)
        {
            if(i == -1)
            {
                enqueueChar('\b');
            }
            if(listOpen)
            {
                if(j == DOWN)
                {
                    selectNext();
                }
                if(j == UP)
                {
                    selectPrevious();
                }
                if(j == FIRE)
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
        if(i == KEY_POUND)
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
        // A different key commits the pending letter at once. The same key pressed again while
        // pending moves on to its next letter. For example, '2' pressed three times within
        // holdDelay gives repeatCount 2, which is 'c' in the lower map.
        long l = System.currentTimeMillis();
        if(i != lastKey)
        {
            if(keyHeld)
            {
                c = getKeyChar(lastKey, repeatCount);
                enqueueChar(c);
                drawKeyLabel(0, lastKey, -1);
            }
            repeatCount = 0;
            lastKey = i;
            keyHeld = true;
        } else
        if(keyHeld)
        {
            repeatCount++;
        } else
        {
            repeatCount = 0;
        }
        lastKeyTime = l;
        // The preview letter is drawn only while a line is being edited (inputStartX >= 0). run
        // clears echoAllowed while it echoes, so this UI-thread handler draws no preview at that
        // moment.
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
     * The reverse of decodeChar for the same mode. For example, in mode 2 char 1040 (high byte 4,
     * low byte 16) becomes 16 + 176 = 192, stored as -64. Characters above 255 outside those
     * ranges become 0.
     */
    private byte encodeChar(char c, int i)
    {
        int j = lowByte(c);
        int k = highByte(c);
        int i1 = 0;
        if(k == 0)
        {
            i1 = j;
        } else
        {
            if(k == 4 && i == 1)
            {
                if(j >= 16 && j <= 63)
                {
                    i1 = j + 112;
                }
                if(j >= 64 && j <= 79)
                {
                    i1 = j + 160;
                }
            }
            if(k == 4 && i == 2)
            {
                if(j >= 16 && j <= 79)
                {
                    i1 = j + 176;
                }
            }
        }
        // Folds 128..255 into the signed byte range.
        if(i1 > 127)
        {
            i1 -= 256;
        }
        return (byte)i1;
    }

    /**
     * Mode 1 maps bytes 128..175 and 224..239, and mode 2 maps bytes 192..255, into characters
     * from 1024 up. All other bytes are kept as they are. For example, in mode 2 byte 200 becomes
     * 200 - 176 + 1024 = 1048.
     */
    private static char decodeChar(int i, int j)
    {
        int k = i;
        if(j == 1)
        {
            if(i >= 128 && i <= 175)
            {
                k = (i - 112) + 1024;
            }
            if(i >= 224 && i <= 239)
            {
                k = (i - 160) + 1024;
            }
        }
        if(j == 2 && i >= 192 && i <= 255)
        {
            k = (i - 176) + 1024;
        }
        return (char)k;
    }

    public final void writeFile(String s, int i, String s1)
    {
        int i1 = s1.length();
        byte abyte0[] = new byte[i1 + 1];
        for(int j1 = 0; j1 < i1; j1++)
        {
            abyte0[j1] = encodeChar(s1.charAt(j1), i);
        }

        try
        {
            StreamConnection streamconnection = null;
            OutputStream outputstream = null;
            streamconnection = (StreamConnection)Connector.open(s, Connector.WRITE);
            outputstream = streamconnection.openOutputStream();
            outputstream.write(abyte0, 0, i1);
            outputstream.flush();
            outputstream.close();
            streamconnection.close();
        }
        catch(Exception exception)
        {
            return;
        }
    }

    private void writeScriptFile(boolean flag, int i)
    {
        String s;
        if(state.hasRest())
        {
            String s1 = state.nextWord();
            state.evalAll();
            s = s1;
        } else
        {
            s = state.popString();
        }
        String s2 = state.popString();
        int i2 = s2.length();
        byte abyte0[] = new byte[i2];
        for(int i1 = 0; i1 < i2;)
        {
            abyte0[i1] = encodeChar(s2.charAt(i1), i);
            i1++;
        }

        File file = new File();
        try
        {
            int j1 = file.open((new StringBuffer()).append(basePath).append(s).toString());
            // savet deletes and reopens the file so that it is written fresh. savea seeks to the
            // end and appends.
            if(flag)
            {
                file.close(j1);
                File.delete((new StringBuffer()).append(basePath).append(s).toString());
                j1 = file.open((new StringBuffer()).append(basePath).append(s).toString());
            }
            file.seek(j1, file.length(j1));
            file.write(j1, abyte0, 0, i2);
            file.close(j1);
            return;
        }
        catch(IOException ioexception)
        {
            return;
        }
    }

    /**
     * Starts at byte offset i and reads at most 0x1f400 bytes, sizing the buffer from available().
     * Each byte becomes one char through decodeChar with mode j. Any exception leaves the empty
     * result.
     */
    public final String readFile(String s, int i, int j)
    {
        StreamConnection streamconnection = null;
        InputStream inputstream = null;
        String s1 = new String();
        try
        {
            streamconnection = (StreamConnection)Connector.open(s, Connector.READ);
            inputstream = streamconnection.openInputStream();
            inputstream.skip(i);
            int k;
            if((k = inputstream.available()) > 0x1f400)
            {
                k = 0x1f400;
            }
            byte abyte0[] = new byte[k];
            char ac[] = new char[k];
            new DataInputStream(inputstream).readFully(abyte0, 0, k);
            for(int l = 0; l < k;)
            {
                int i1 = abyte0[l];
                if(i1 < 0)
                {
                    i1 += 256;
                }
                ac[l] = decodeChar(i1, j);
                l++;
            }

            s1 = new String(ac);
            inputstream.close();
            streamconnection.close();
        }
        catch(Exception exception) { }
        return s1;
    }

}
