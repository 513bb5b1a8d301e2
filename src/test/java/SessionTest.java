import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class SessionTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void connectRegistersAnswersPingAndShowsColouredMessages() throws Exception {
        try (Emulator.Server server = new Emulator.Server()) {
            server.say(":bob!b@localhost PRIVMSG " + Config.nick + " :\u0001DCC SEND \"a b.txt\" 1 2 3\u0001");
            server.say("PING :token");
            assertEquals("PONG :token", server.expect("PONG"));
            server.say(":alice!a@localhost PRIVMSG #test :\u000304,08red on yellow");
            assertEquals("%c%00<alice> %c%04,08red on yellow%c%", Emulator.waitForLine("red on yellow"));
            server.say(":alice!a@localhost PRIVMSG " + Config.nick + " :psst");
            Emulator.waitForLine("*alice* psst");
        }
    }

    @Test
    public void aMessageWrittenWithPickedColoursGoesToTheChannel() throws Exception {
        try (Emulator.Server server = new Emulator.Server()) {
            Emulator.await(AppController.class);
            Emulator.press(LayoutConfig.logger, "Написать");
            TextBox input = Emulator.await(TextBox.class);
            Emulator.press(input, "Цвет");
            ColorPickerCanvas picker = Emulator.await(ColorPickerCanvas.class);
            for (char key : "666656885".toCharArray()) picker.keyPressed(key);
            Emulator.await(TextBox.class);
            input.insert("hello", input.size());
            Emulator.press(input, "Отправить");
            assertEquals("PRIVMSG #test :\u000304,08hello", server.expect("PRIVMSG"));
            Emulator.waitForLine("<" + Config.nick + "> %c%04,08hello");
            Emulator.write("/join #other");
            assertEquals("join #other", server.expect("join"));
        }
    }

    @Test
    public void pickerKeysWrapAndShiftTheColumnPastTheEdges() throws Exception {
        try (Emulator.Server server = new Emulator.Server()) {
            ColorPickerCanvas picker = new ColorPickerCanvas(LayoutConfig.logger, 176, 176);
            TextBox input = AppController.getReturnScreen(LayoutConfig.logger);
            input.setString("");
            for (char key : "888685#2545".toCharArray()) picker.keyPressed(key);
            assertEquals("%c%02%c%15,15", input.getString());
        }
    }

    @Test
    public void keysMoveTheSelectionThatCopyTakes() throws Exception {
        try (Emulator.Server server = new Emulator.Server()) {
            AppController window = Emulator.await(AppController.class);
            server.say(":alice!a@localhost PRIVMSG #test :last words");
            Emulator.waitForLine("<alice> last words");
            window.keyPressed(window.getKeyCode(Canvas.UP));
            Emulator.waitForLine("заходит на #test");
            window.keyPressed(window.getKeyCode(Canvas.DOWN));
            Emulator.waitForLine("<alice> last words");
            window.keyPressed(window.getKeyCode(Canvas.LEFT));
            Emulator.waitForLine("Соединение с localhost");
            window.keyPressed(window.getKeyCode(Canvas.RIGHT));
            Emulator.waitForLine("<alice> last words");
            window.keyPressed(Canvas.KEY_NUM1);
            Emulator.waitForLine("Соединение с localhost");
            window.keyPressed(Canvas.KEY_NUM7);
            Emulator.waitForLine("<alice> last words");
        }
    }
}
