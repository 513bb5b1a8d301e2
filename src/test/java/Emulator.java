/*
 * Starts the MIDlet once per JVM under MicroEmulator's headless runner and then stands in for both
 * the user and the IRC server. start clears a private home folder and launches; await polls the
 * current screen, and press, select, menu, write and waitForLine reach into screens and call their
 * listeners directly on the test thread. Server opens a loopback listener, points Config at it
 * before connecting from the menu, and hands the test the line protocol. Tests read results back
 * by copying the session window's selected message.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Vector;
import java.util.stream.Stream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.app.Headless;

/** Runs the MIDlet headless in this JVM and plays the user and the IRC server. */
final class Emulator {
    /**
     * Set as user.home, so the file system root and the record stores live here.
     */
    static final File HOME = new File("target/home").getAbsoluteFile();
    /**
     * The emulated file system's "c" root, where tests put and find files.
     */
    static final File ROOT = new File(HOME, ".microemulator/filesystem/c");
    /**
     * Class of the first screen shown after the first launch; null until then, which also marks
     * that start has not run.
     */
    static Class<?> firstScreen;

    static synchronized void start() throws Exception {
        if (firstScreen == null) {
            if (HOME.exists()) {
                try (Stream<Path> paths = Files.walk(HOME.toPath())) {
                    // Deepest paths come first in reverse order, so each folder is already empty
                    // when it is deleted.
                    paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
            System.setProperty("user.home", HOME.getPath());
            // Because of the null check, later start calls from other test classes reuse the
            // running MIDlet and its state.
            launch();
        }
    }

    static void launch() throws Exception {
        // On a relaunch the screen still shown is remembered, so the wait below needs a new one to
        // appear.
        Displayable old = mircpro.display == null ? null : current();
        // Loads the MIDlet with the system class loader, so tests share its static fields; stores
        // records in files and registers SocketAdapter for socket URLs.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file",
            "--impl", "org.microemu.cldc.file.FileSystem", "--impl", "SocketAdapter", "mircpro"});
        // Up to 10 s for the first screen to change.
        long end = System.currentTimeMillis() + 10000;
        while (mircpro.display == null || current() == null || current() == old) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
            Thread.sleep(20);
        }
        firstScreen = current().getClass();
        // The first screen is then expected to give way to the menu.
        await(MenuCanvas.class);
    }

    static Displayable current() {
        return mircpro.display.getCurrent();
    }

    @SuppressWarnings("unchecked")
    static <T> T await(Class<T> type) throws InterruptedException {
        // 500 polls of 20 ms wait up to about 10 s.
        for (int i = 0; i < 500 && !type.isInstance(current()); i++) {
            Thread.sleep(20);
        }
        if (!type.isInstance(current())) throw new AssertionError("not shown: " + type + ", but " + current());
        return (T) current();
    }

    /** Picks a menu row with the keys, from the top; from the session window through its Menu. */
    static void menu(int row) throws Exception {
        if (!(current() instanceof MenuCanvas) && LayoutConfig.logger != null) press(LayoutConfig.logger, "Меню");
        MenuCanvas menu = await(MenuCanvas.class);
        // Five -1 presses bring the selection to the top before counting rows; menu(3) then adds
        // three -2 presses and -5 chooses.
        for (int i = 0; i < 5; i++) menu.keyPressed(-1);
        for (int i = 0; i < row; i++) menu.keyPressed(-2);
        menu.keyPressed(-5);
    }

    /** Chooses the command with this label on the screen, as its soft key does. */
    static void press(Displayable screen, String label) throws Exception {
        // getCommands and getCommandListener are read through reflection from Displayable.
        for (Object c : (Vector<?>) call(screen, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) call(screen, "getCommandListener")).commandAction((Command) c, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    static void select(String item) throws Exception {
        List list = await(List.class);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                list.setSelectedIndex(i, true);
                ((CommandListener) call(list, "getCommandListener")).commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError(item + " not listed");
    }

    private static Object call(Displayable screen, String name) throws Exception {
        // Only methods declared on Displayable itself are found here.
        Method method = Displayable.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(screen);
    }

    /** The session window's selected message as Copy puts it into the TextBox, once it holds text. */
    static String waitForLine(String text) throws Exception {
        String line = "";
        // Up to 100 rounds of 50 ms, about 5 s, for the selected message to contain the text.
        for (int i = 0; i < 100 && !line.contains(text); i++) {
            Thread.sleep(50);
            press(LayoutConfig.logger, "Копировать");
            TextBox input = AppController.getReturnScreen(LayoutConfig.logger);
            line = input.getString();
            // Cleared so the shared TextBox is empty for the next write.
            input.setString("");
            press(input, "Назад");
        }
        if (!line.contains(text)) throw new AssertionError(text + " not shown, last line: " + line);
        return line;
    }

    /** Writes a message in the session window's TextBox and sends it. */
    static void write(String text) throws Exception {
        TextBox input = AppController.getReturnScreen(LayoutConfig.logger);
        input.setString(text);
        press(input, "Отправить");
    }

    /** A loopback IRC server that the profile points at. */
    static final class Server implements AutoCloseable {
        /**
         * Port 0 takes a free port; the backlog of 1 suits the single client.
         */
        final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket socket;
        BufferedReader in;
        OutputStream out;

        /** Connects from the menu and reads the registration. */
        Server() throws Exception {
            // Config must point here before menu row 0 starts the connection.
            Config.server = "localhost";
            Config.port = listener.getLocalPort();
            menu(0);
            socket = listener.accept();
            // A read that waits 10 s throws rather than hanging the test.
            socket.setSoTimeout(10000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            out = socket.getOutputStream();
            expect("NICK " + Config.nick);
            expect("USER " + Config.nick);
            // Joins the client to #test, which later messages and sends target.
            say(":" + Config.nick + "!u@localhost JOIN :#test");
        }

        void say(String line) throws Exception {
            out.write((line + "\r\n").getBytes("UTF-8"));
            out.flush();
        }

        String expect(String start) throws Exception {
            String line;
            // Lines that do not start with the prefix are read and dropped.
            while (!(line = in.readLine()).startsWith(start)) { }
            return line;
        }

        public void close() throws Exception {
            socket.close();
            listener.close();
            // Waits up to 4 s for the client to notice the closed socket and clear mircpro.out, so
            // the next Server starts from a disconnected client.
            for (int i = 0; i < 200 && mircpro.out != null; i++) Thread.sleep(20);
        }
    }
}
