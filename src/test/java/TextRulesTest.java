import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.UTFDataFormatException;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void resourceStringsReadUtf8ValuesSkipBlankLinesAndSubstitute() {
        ResourceStrings strings = new ResourceStrings("/strings.txt");
        assertEquals("Заголовок", strings.get("title"));
        assertEquals("Привет, мир!", strings.getFormatted("greeting", "мир"));
        assertNull(strings.getOrNull("last line without an equals sign", true));
        assertTrue(strings.get("nothing").contains("'nothing'"));
        assertEquals("Error read /absent.txt", new ResourceStrings("/absent.txt").get("title"));
    }

    @Test
    public void decorateTurnsMarkupIntoIrcCodes() {
        assertEquals("\u0002b\u001fu\u0016r\u000304,08c\u0003\nnext 100%", Palette.decorate("%b%b%u%u%r%r%c%04,08c%c%%n%next 100%"));
    }

    @Test
    public void decodeReadsStrictUtf8OrTheSetEncoding() throws Exception {
        assertEquals("привет", Palette.decode("привет".getBytes("UTF-8"), true));
        try {
            Palette.decode(new byte[] {(byte) 0xD0, 'x'}, true);
            fail("a broken UTF-8 sequence was read");
        } catch (UTFDataFormatException expected) {
        }
        String encoding = Config.encoding;
        Config.encoding = "windows-1251";
        try {
            assertEquals("привет", Palette.decode("привет".getBytes("windows-1251"), false));
        } finally {
            Config.encoding = encoding;
        }
    }

    private static TextPager pager(int rows) {
        LayoutConfig layout = new LayoutConfig(Font.getFont(0, 0, Config.fontSize));
        return new TextPager(layout, 100, rows * layout.lineHeight, 0, 0, 0, true);
    }

    private static void add(TextPager pager, String text) {
        pager.appendWrapped(new String[] {(char) 0x10 + "\r" + text});
    }

    @Test
    public void longMessagesWrapAndAreSelectedWhole() {
        TextPager pager = pager(3);
        add(pager, "one");
        String text = "two three four five six seven eight nine ten eleven twelve";
        add(pager, text);
        pager.scrollToStart();
        pager.nextLine();
        assertEquals(text, pager.getText(false, false, false));
        assertTrue(pager.getText(false, false, true).contains("%n%"));
    }

    @Test
    public void theSelectionOfTheLastMessageStaysInsideTheBuffer() {
        String text = "a message long enough to wrap over five rows of a narrow window";
        TextPager pager = pager(3);
        add(pager, text);
        pager.scrollToEnd();
        pager.scrollToStart();
        assertEquals(text, pager.getText(false, false, false));
        pager.scrollToEnd();
        pager.pageUp();
        assertEquals(text, pager.getText(false, false, false));
        pager.scrollToEnd();
        pager.seekTo(0);
        assertEquals(text, pager.getText(false, false, false));
        pager = pager(3);
        add(pager, "one");
        add(pager, "two");
        add(pager, "three four five six seven eight");
        pager.scrollToStart();
        pager.pageDown();
        assertEquals("three four five six seven eight", pager.getText(false, false, false));
    }

    @Test
    public void copiedMarkupSwitchesReverseOffWithItsOwnCode() {
        TextPager pager = pager(3);
        pager.appendWrapped(new String[] {(char) 0x10 + "\rplain ", (char) 0x210 + "reversed", (char) 0x10 + " back"});
        pager.scrollToEnd();
        assertEquals("%c%00plain %r%reversed%r% back%c%", pager.getText(true, false, false));
    }
}
