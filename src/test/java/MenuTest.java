/*
 * Drives the main menu through Emulator: it checks the splash before the menu, that star leaves a
 * row unchanged, the About text with DCC traffic, and that saved settings and profile are reloaded
 * after exit and relaunch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void startShowsTheSplashThenTheMenu() throws Exception {
        // Recorded by the first launch.
        assertEquals(SplashCanvas.class, Emulator.firstScreen);
    }

    @Test
    public void starLeavesTheMenuWithoutMovingTheSelection() throws Exception {
        Emulator.menu(1);
        Emulator.press(Emulator.await(Form.class), "Назад");
        MenuCanvas menu = Emulator.await(MenuCanvas.class);
        // Key 42 is '*'; firing afterwards must open the same settings row, row 1.
        menu.keyPressed(42);
        menu.keyPressed(-5);
        assertEquals("Настройки", Emulator.await(Form.class).getTitle());
        Emulator.press(Emulator.current(), "Назад");
        Emulator.await(MenuCanvas.class);
    }

    @Test
    public void aboutShowsTheResourceTextAndTheTraffic() throws Exception {
        // 3000 bytes is expected as "2 KB", a whole count below the exact 2.93.
        Traffic.sent = 3000;
        Traffic.received = 0;
        Emulator.menu(3);
        Form about = Emulator.await(Form.class);
        String text = "";
        // Joins the text of every item, each taken as a StringItem.
        for (int i = 0; i < about.size(); i++) text += ((StringItem) about.get(i)).getText();
        assertTrue(text, text.startsWith("IRC-клиент"));
        assertTrue(text, text.contains("Отправлено по DCC: 2 KB"));
        assertTrue(text, text.contains("Принято по DCC: 0 B"));
        Emulator.press(about, "Назад");
        Emulator.await(MenuCanvas.class);
    }

    @Test
    public void savedSettingsAndProfileSurviveExitAndRestart() throws Exception {
        Emulator.menu(1);
        Form settings = Emulator.await(Form.class);
        ((TextField) settings.get(5)).setString("321");
        Emulator.press(settings, "Сохранить");
        Emulator.menu(2);
        Form profile = Emulator.await(Form.class);
        ((TextField) profile.get(0)).setString("tester");
        Emulator.press(profile, "Сохранить");
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Emulator.menu(4);
        // Menu row 4 exits; up to 2 s for another MIDlet instance to become current.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) Thread.sleep(20);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        // Overwritten so the asserts pass only if the relaunch loads the stored values.
        Config.bufferSize = 200;
        Config.nick = "guest";
        // launch, not start, keeps the home folder and its record files.
        Emulator.launch();
        assertEquals(321, Config.bufferSize);
        assertEquals("tester", Config.nick);
    }
}
