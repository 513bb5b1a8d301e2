/*
 * Runs the MIDlet. startApp loads Config, builds the menu and shows a splash, while a second
 * thread loads the sounds, waits two seconds and then switches to the menu. commandAction handles
 * the connect, settings, profile, about and exit commands and the Save and Back of each form,
 * writing edits into Config and saving them. The static out stream is set by the session window's
 * reader thread and cleared when that thread ends. send writes raw IRC lines to it, and Connect
 * starts a new session only while out is null.
 */
import java.io.OutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: a splash while it loads, then the menu with Connect, Settings, Profile, About and
 * Exit. It holds the line to the server that send() writes to.
 */
public final class mircpro extends MIDlet implements CommandListener, Runnable {
    /**
     * Static so other classes, such as Palette.hasAlpha and the session window, can reach the
     * display without a reference to the MIDlet.
     */
    static Display display;
    static final int defaultColorScheme = 0;
    /** The server connection's output; null while there is no session. */
    static OutputStream out;
    /**
     * Its order matches the font choices on the settings form, so a selected index maps straight
     * to a Font size.
     */
    private static final int[] FONT_SIZES = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
    Font font;
    MenuCanvas menu;
    final Command connectCommand = new Command("Подключиться", Command.SCREEN, 1);
    final Command settingsCommand = new Command("Настройки", Command.SCREEN, 2);
    final Command profileCommand = new Command("Профиль", Command.SCREEN, 3);
    final Command aboutCommand = new Command("Об IRC", Command.SCREEN, 4);
    final Command exitCommand = new Command("Выход", Command.EXIT, 5);
    private final Command saveCommand = new Command("Сохранить", Command.OK, 1);
    private final Command backCommand = new Command("Назад", Command.BACK, 1);
    private AppController window;
    private SplashCanvas splash;
    private Form settings;
    private ChoiceGroup schemeField, fontField, screenField, highlightField;
    private TextField vibrationField, bufferField, encodingField, nickField, serverField, portField;

    protected void startApp() {
        // startApp can run again after a pause, and a non-null menu marks the app as already set
        // up, so the current screen is left alone.
        if (menu != null) {
            return;
        }
        display = Display.getDisplay(this);
        // Config must be loaded first, because the font and the menu built next read
        // Config.fontSize.
        Config.load();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Config.fontSize);
        menu = new MenuCanvas(this);
        splash = new SplashCanvas(8);
        display.setCurrent(splash);
        splash.start();
        // The loading runs on its own thread so that startApp returns and the splash can paint.
        new Thread(this).start();
    }

    /** Loads the sounds behind the splash, then shows the menu. */
    public void run() {
        new SoundPlayer();
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }
        splash.stop();
        show(menu);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Writes one raw IRC line to the server in Config.encoding. */
    static synchronized void send(String line) {
        // Synchronized so that lines from the UI thread and from the reader thread, such as PONG
        // replies, never interleave on the stream. Any failure is caught here, including a null
        // out when there is no session, and is shown through the window registered as
        // LayoutConfig.logger.
        try {
            out.write(Palette.encode(line + "\r\n", Config.encoding));
            out.flush();
        } catch (Exception e) {
            LayoutConfig.logger.log("Ошибка: " + e.toString());
        }
    }

    void show(Displayable screen) {
        display.setCurrent(screen);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == connectCommand) {
            // A non-null out means a live session, so only the existing window is shown again.
            if (out == null) {
                window = new AppController(this);
                new Thread(window).start();
            }
            show(window);
        } else if (c == settingsCommand) {
            schemeField = new ChoiceGroup("Цветовая схема", Choice.EXCLUSIVE, new String[] {"Темная", "Светлая"}, null);
            schemeField.setSelectedIndex(Config.colorScheme == defaultColorScheme ? 0 : 1, true);
            fontField = new ChoiceGroup("Шрифт", Choice.EXCLUSIVE, new String[] {"Мелкий", "Средний", "Крупный"}, null);
            // Marks only the entry whose size equals the saved one.
            for (int i = 0; i < FONT_SIZES.length; i++) {
                fontField.setSelectedIndex(i, FONT_SIZES[i] == Config.fontSize);
            }
            screenField = new ChoiceGroup("Экран", Choice.MULTIPLE, new String[] {"Во весь экран"}, null);
            screenField.setSelectedIndex(0, Config.fullScreen);
            highlightField = new ChoiceGroup("Подсветка ника", Choice.EXCLUSIVE, new String[] {"В выбранной строке", "Везде"}, null);
            // highlightMode 2 selects "everywhere" (index 1), and every other value selects index
            // 0.
            highlightField.setSelectedIndex(Config.highlightMode == 2 ? 1 : 0, true);
            vibrationField = new TextField("Вибрация, мс", String.valueOf(Config.vibrationTime), 5, TextField.NUMERIC);
            bufferField = new TextField("Строк в буфере", String.valueOf(Config.bufferSize), 4, TextField.NUMERIC);
            encodingField = new TextField("Кодировка", Config.encoding, 20, TextField.ANY);
            // Each form is rebuilt from the current Config every time it opens, so edits left with
            // Back are discarded.
            settings = form("Настройки");
            settings.append(schemeField);
            settings.append(fontField);
            settings.append(screenField);
            settings.append(highlightField);
            settings.append(vibrationField);
            settings.append(bufferField);
            settings.append(encodingField);
            show(settings);
        } else if (c == profileCommand) {
            nickField = new TextField("Ник", Config.nick, 30, TextField.ANY);
            serverField = new TextField("Сервер", Config.server, 64, TextField.URL);
            portField = new TextField("Порт", String.valueOf(Config.port), 5, TextField.NUMERIC);
            Form profile = form("Профиль");
            profile.append(nickField);
            profile.append(serverField);
            profile.append(portField);
            show(profile);
        } else if (c == aboutCommand) {
            ResourceStrings strings = new ResourceStrings("/about.txt");
            Form about = form("Об IRC");
            // The about form keeps only Back, which reaches the final branch and returns to the
            // menu.
            about.removeCommand(saveCommand);
            about.append(strings.get("about") + "\n");
            // Each counter is shown through formatSize; for example, 2048 bytes appear as "2 KB".
            about.append(strings.getFormatted("sent", AppController.formatSize(Traffic.sent)) + "\n");
            about.append(strings.getFormatted("received", AppController.formatSize(Traffic.received)));
            show(about);
        } else if (c == exitCommand) {
            destroyApp(true);
            notifyDestroyed();
        } else {
            if (c == saveCommand) {
                // The displayable tells the two forms apart, since about has no Save command.
                if (d == settings) {
                    Config.colorScheme = schemeField.getSelectedIndex() == 0 ? defaultColorScheme : 1 - defaultColorScheme;
                    Config.fontSize = FONT_SIZES[fontField.getSelectedIndex()];
                    Config.fullScreen = screenField.isSelected(0);
                    Config.highlightMode = highlightField.getSelectedIndex() + 1;
                    Config.vibrationTime = number(vibrationField, Config.vibrationTime);
                    Config.bufferSize = number(bufferField, Config.bufferSize);
                    Config.encoding = encodingField.getString();
                    // The font is rebuilt for the new size. A session window builds its own font
                    // from Config.fontSize in its constructor.
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Config.fontSize);
                } else {
                    Config.nick = nickField.getString();
                    Config.server = serverField.getString();
                    Config.port = number(portField, Config.port);
                }
                Config.save();
            }
            show(menu);
        }
    }

    private Form form(String title) {
        Form form = new Form(title);
        form.addCommand(saveCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        return form;
    }

    /**
     * Empty, non-numeric, zero or negative input keeps the old value. For example, a port of "0"
     * leaves Config.port as it was.
     */
    private static int number(TextField field, int old) {
        try {
            int value = Integer.parseInt(field.getString());
            return value > 0 ? value : old;
        } catch (NumberFormatException e) {
            return old;
        }
    }
}
