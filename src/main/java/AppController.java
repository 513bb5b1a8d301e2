import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The IRC session window: its thread reads the server's lines and shows them in a TextPager, and
 * its TextBox writes to the channel last joined.
 */
public final class AppController extends Canvas implements Runnable, CommandListener {
    static boolean showGrid;
    private final mircpro host;
    private final LayoutConfig layout;
    private final TextPager pager;
    private final TextBox input = new TextBox("Сообщение", "", 1000, TextField.ANY);
    private final ColorPickerCanvas picker;
    private final Command writeCommand = new Command("Написать", Command.SCREEN, 1);
    private final Command copyCommand = new Command("Копировать", Command.SCREEN, 2);
    private final Command clearCommand = new Command("Очистить", Command.SCREEN, 3);
    private final Command gridCommand = new Command("Сетка", Command.SCREEN, 4);
    private final Command fileCommand = new Command("Файл для DCC", Command.SCREEN, 5);
    private final Command menuCommand = new Command("Меню", Command.BACK, 6);
    private final Command sendCommand = new Command("Отправить", Command.OK, 1);
    private final Command colorCommand = new Command("Цвет", Command.SCREEN, 2);
    private final Command backCommand = new Command("Назад", Command.BACK, 3);
    /** Text colour 0 on colour 1 in the dark scheme, the other way round in the light one. */
    private final int scheme = Config.colorScheme == mircpro.defaultColorScheme ? 0 : 1;
    private final int plain = scheme | (1 - scheme) << 4;
    private String channel;

    AppController(mircpro host) {
        this.host = host;
        setFullScreenMode(Config.fullScreen && Palette.canFullScreen());
        layout = new LayoutConfig(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Config.fontSize));
        pager = new TextPager(layout, getWidth(), getHeight(), 0, 0, 0, true);
        picker = new ColorPickerCanvas(this, getWidth(), getHeight());
        addCommand(writeCommand);
        addCommand(copyCommand);
        addCommand(clearCommand);
        addCommand(gridCommand);
        addCommand(fileCommand);
        addCommand(menuCommand);
        setCommandListener(this);
        input.addCommand(sendCommand);
        input.addCommand(colorCommand);
        input.addCommand(backCommand);
        input.setCommandListener(this);
        LayoutConfig.logger = this;
    }

    static mircpro getHost(AppController window) {
        return window.host;
    }

    static TextBox getReturnScreen(AppController window) {
        return window.input;
    }

    static void setColorCode(AppController window, String code) {
        window.input.insert(code, window.input.getCaretPosition());
    }

    static String formatSize(int bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        return bytes < 1024 * 1024 ? bytes / 1024 + " KB" : bytes / (1024 * 1024) + " MB";
    }

    static Image scaleImage(Image image, int width, int height) {
        int sourceWidth = image.getWidth();
        int sourceHeight = image.getHeight();
        int[] source = new int[sourceWidth * sourceHeight];
        image.getRGB(source, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
        int[] scaled = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                scaled[y * width + x] = source[y * sourceHeight / height * sourceWidth + x * sourceWidth / width];
            }
        }
        return Image.createRGBImage(scaled, width, height, false);
    }

    /** Connects, registers the nick and shows what the server sends until the line closes. */
    public void run() {
        try {
            log("Соединение с " + Config.server + ":" + Config.port);
            StreamConnection connection = (StreamConnection) Connector.open("socket://" + Config.server + ":" + Config.port);
            InputStream in = connection.openInputStream();
            mircpro.out = connection.openOutputStream();
            mircpro.send("NICK " + Config.nick);
            mircpro.send("USER " + Config.nick + " 0 * :" + Config.nick);
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) {
                if (b == '\n') {
                    try {
                        receive(Palette.decode(line.toByteArray(), false));
                    } catch (RuntimeException e) {
                        log("Ошибка: " + e.toString());
                    }
                    line.reset();
                } else if (b != '\r') {
                    line.write(b);
                }
            }
            log("Соединение закрыто");
        } catch (Exception e) {
            log("Ошибка: " + e.toString());
        }
        mircpro.out = null;
    }

    private void receive(String line) {
        String nick = "";
        if (line.startsWith(":")) {
            nick = line.substring(1, line.indexOf(' '));
            line = line.substring(line.indexOf(' ') + 1);
            if (nick.indexOf('!') >= 0) {
                nick = nick.substring(0, nick.indexOf('!'));
            }
        }
        int colon = line.indexOf(" :");
        String text = colon >= 0 ? line.substring(colon + 2) : "";
        String[] words = Palette.split(colon >= 0 ? line.substring(0, colon) : line, " ");
        boolean privmsg = words[0].equals("PRIVMSG");
        if (words[0].equals("PING")) {
            mircpro.send("PONG " + line.substring(5));
        } else if (privmsg && text.startsWith("\u0001DCC SEND ")) {
            String[] offer = Palette.split(text.substring(10, text.endsWith("\u0001") ? text.length() - 1 : text.length()), " ");
            new DccTransfer(mircpro.display, offer[0], Long.parseLong(offer[1]), offer[2], Integer.parseInt(offer[3]), nick, this);
        } else if (privmsg && words[1].equalsIgnoreCase(Config.nick)) {
            SoundPlayer.play();
            TextPager.vibrate();
            message("*" + nick + "* ", text);
        } else if (privmsg) {
            int at = text.toLowerCase().indexOf(Config.nick.toLowerCase());
            if (at >= 0) {
                TextPager.playAlarm();
                int end = at + Config.nick.length();
                text = text.substring(0, at) + "\u0019" + text.substring(at, end) + "\u001a" + text.substring(end);
            }
            message("<" + nick + "> ", text);
        } else if (words[0].equals("NOTICE")) {
            message("-" + nick + "- ", text);
        } else if (words[0].equals("JOIN")) {
            String joined = words.length > 1 ? words[1] : text;
            if (nick.equalsIgnoreCase(Config.nick)) {
                channel = joined;
            }
            log("* " + nick + " заходит на " + joined);
        } else {
            log(text.length() > 0 ? text : line);
        }
    }

    /** Shows a message: its text goes between the markers that the TextPager reads as UTF-8. */
    private void message(String head, String text) {
        add("\r" + head + "\u0017" + text + "\u0018");
    }

    void log(String text) {
        add("\r" + text);
    }

    /**
     * Cuts a line into fragments of one attribute char and text, turning IRC codes into the
     * attributes: low nibble text colour, next nibble background, 0x100 bold, 0x200 reverse, 0x400
     * underline. The TextPager's markers each start a fragment.
     */
    private void add(String line) {
        Vector fragments = new Vector();
        StringBuffer part = new StringBuffer();
        int attributes = plain;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c >= ' ' || c == '\r') {
                part.append(c);
                continue;
            }
            if (part.length() > 0) {
                fragments.addElement((char) attributes + part.toString());
                part.setLength(0);
            }
            if (c == '\u0002') {
                attributes ^= 0x100;
            } else if (c == '\u0016') {
                attributes ^= 0x200;
            } else if (c == '\u001f') {
                attributes ^= 0x400;
            } else if (c == '\u000f') {
                attributes = plain;
            } else if (c >= '\u0017' && c <= '\u001a') {
                part.append(c);
            } else if (c == '\u0003') {
                int end = digits(line, i + 1);
                if (end == i + 1) {
                    attributes = attributes & ~0xff | plain;
                } else {
                    attributes = attributes & ~0x0f | Integer.parseInt(line.substring(i + 1, end)) % 16;
                    i = end - 1;
                    int backEnd = end + 1 < line.length() && line.charAt(end) == ',' ? digits(line, end + 1) : end + 1;
                    if (backEnd > end + 1) {
                        attributes = attributes & ~0xf0 | Integer.parseInt(line.substring(end + 1, backEnd)) % 16 << 4;
                        i = backEnd - 1;
                    }
                }
            }
        }
        if (part.length() > 0) {
            fragments.addElement((char) attributes + part.toString());
        }
        String[] result = new String[fragments.size()];
        fragments.copyInto(result);
        synchronized (pager) {
            boolean atEnd = pager.isAtEnd();
            pager.appendWrapped(result);
            if (atEnd) {
                pager.scrollToEnd();
            }
        }
        repaint();
    }

    /** Where the run of at most two digits from start ends. */
    private static int digits(String text, int start) {
        int end = start;
        while (end < text.length() && end < start + 2 && Character.isDigit(text.charAt(end))) {
            end++;
        }
        return end;
    }

    protected void paint(Graphics g) {
        g.setColor(Palette.color(1 - scheme));
        g.fillRect(0, 0, getWidth(), getHeight());
        synchronized (pager) {
            pager.paint(g);
        }
    }

    protected void sizeChanged(int width, int height) {
        synchronized (pager) {
            pager.resize(width, height, 0);
        }
    }

    protected void keyPressed(int key) {
        int action = getGameAction(key);
        synchronized (pager) {
            if (action == UP) {
                pager.prevLine();
            } else if (action == DOWN) {
                pager.nextLine();
            } else if (action == LEFT) {
                pager.pageUp();
            } else if (action == RIGHT) {
                pager.pageDown();
            } else if (key == KEY_NUM1) {
                pager.scrollToStart();
            } else if (key == KEY_NUM7) {
                pager.scrollToEnd();
            } else if (action == FIRE) {
                host.show(input);
            }
        }
        repaint();
    }

    /** A tap on the scroll bar, the strip that the grid marks at the right edge, seeks there. */
    protected void pointerPressed(int x, int y) {
        if (x >= getWidth() - Math.max(layout.lineHeight, getWidth() / 15)) {
            synchronized (pager) {
                pager.seekTo(y);
            }
            repaint();
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == writeCommand) {
            host.show(input);
        } else if (c == copyCommand) {
            synchronized (pager) {
                input.insert(pager.getText(true, false, true), input.getCaretPosition());
            }
            host.show(input);
        } else if (c == clearCommand) {
            synchronized (pager) {
                pager.reset();
            }
            repaint();
        } else if (c == gridCommand) {
            showGrid = !showGrid;
            repaint();
        } else if (c == fileCommand) {
            new Thread(new DccTransfer(mircpro.display, this)).start();
        } else if (c == menuCommand) {
            host.menu = new MenuCanvas(host);
            host.show(host.menu);
        } else if (c == colorCommand) {
            host.show(picker);
        } else {
            host.show(this);
            if (c == sendCommand) {
                send(Palette.split(Palette.decorate(input.getString()), "\n"));
                input.setString("");
            }
        }
    }

    /** Plain lines go to the channel last joined, "/dcc send NICK" offers a file, "/..." is raw. */
    private void send(String[] lines) {
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("/dcc send ")) {
                new Thread(new DccTransfer(lines[i].substring(10).trim(), mircpro.display, this)).start();
            } else if (lines[i].startsWith("/")) {
                mircpro.send(lines[i].substring(1));
            } else if (channel == null) {
                log("Сначала зайдите на канал: /join #канал");
            } else if (lines[i].length() > 0) {
                mircpro.send("PRIVMSG " + channel + " :" + lines[i]);
                message("<" + Config.nick + "> ", lines[i]);
            }
        }
    }
}
