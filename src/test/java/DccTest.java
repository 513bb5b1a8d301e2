import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DccTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void anOfferedFileIsSavedInTheChosenFolder() throws Exception {
        byte[] data = "a file from bob\n".getBytes("UTF-8");
        try (Emulator.Server server = new Emulator.Server();
                ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // 2130706433 is 127.0.0.1, the loopback address as DCC writes it.
            server.say(":bob!b@localhost PRIVMSG " + Config.nick + " :\u0001DCC SEND got.txt 2130706433 "
                + peer.getLocalPort() + " " + data.length + "\u0001");
            Emulator.press(Emulator.await(Alert.class), "Да");
            try (Socket socket = peer.accept()) {
                socket.getOutputStream().write(data);
                Emulator.select("c/");
                Emulator.press(Emulator.await(List.class), "Выбрать папку");
                Emulator.waitForLine("Принято: " + data.length + " B");
            }
            assertArrayEquals(data, Files.readAllBytes(new File(Emulator.ROOT, "got.txt").toPath()));
        }
    }

    @Test
    public void dccSendDeliversTheChosenOrPreselectedFile() throws Exception {
        byte[] data = new byte[700];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        Emulator.ROOT.mkdirs();
        Files.write(new File(Emulator.ROOT, "send.bin").toPath(), data);
        try (Emulator.Server server = new Emulator.Server()) {
            Emulator.write("/dcc send bob");
            Emulator.select("c/");
            Emulator.select("send.bin");
            String offer = server.expect("PRIVMSG bob :\u0001DCC SEND send.bin ");
            assertArrayEquals(data, fetch(offer));
            Emulator.waitForLine("Отправлено: 700 B");
            assertFalse("the port or the file is still held", held(offer, "send.bin"));
            Emulator.press(LayoutConfig.logger, "Файл для DCC");
            Emulator.select("c/");
            Emulator.select("send.bin");
            Emulator.await(AppController.class);
            Emulator.write("/dcc send bob");
            assertArrayEquals(data, fetch(server.expect("PRIVMSG bob :\u0001DCC SEND send.bin ")));
            Emulator.waitForLine("Отправлено: 700 B");
            Emulator.write("/dcc send bob");
            Emulator.press(Emulator.await(List.class), "Отмена");
            Emulator.waitForLine("Передумали отправлять");
        }
    }

    @Test
    public void aReceiveThatIsCutShortFails() throws Exception {
        try (Emulator.Server server = new Emulator.Server();
                ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.say(":bob!b@localhost PRIVMSG " + Config.nick + " :\u0001DCC SEND cut.txt 2130706433 "
                + peer.getLocalPort() + " 10\u0001");
            Emulator.press(Emulator.await(Alert.class), "Да");
            try (Socket socket = peer.accept()) {
                socket.getOutputStream().write("abc".getBytes("UTF-8"));
                socket.shutdownOutput();
                Emulator.select("c/");
                Emulator.press(Emulator.await(List.class), "Выбрать папку");
                Emulator.waitForLine("Прием прерван");
            }
        }
    }

    /** Whether the send of this offer, once it has ended, still listens on its port or holds the file open. */
    private static boolean held(String offer, String file) throws Exception {
        Thread.sleep(200);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(offer.split(" ")[6]))) {
            return true;
        } catch (ConnectException e) {
        }
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().endsWith("/" + file)) return true;
        }
        return false;
    }

    /** Takes an offer "... DCC SEND name address port size" at its port on this machine. */
    private static byte[] fetch(String offer) throws Exception {
        String[] words = offer.replace("\u0001", "").split(" ");
        byte[] data = new byte[Integer.parseInt(words[7])];
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(words[6]))) {
            new DataInputStream(socket.getInputStream()).readFully(data);
        }
        return data;
    }
}
