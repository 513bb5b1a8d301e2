import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Vector;

/**
 * The 16 IRC colours and the text helpers that the screens share.
 */
final class Palette {
    private static final int[] COLORS = {
        0xFFFFFF, 0x000000, 0x00007F, 0x009300, 0xFF0000, 0x7F0000, 0x9C009C, 0xFC7F00,
        0xFFFF00, 0x00FC00, 0x009393, 0x00FFFF, 0x0000FC, 0xFF00FF, 0x7F7F7F, 0xD2D2D2
    };

    static int color(int index) {
        return COLORS[index];
    }

    static int getColor(int index) {
        return color(index);
    }

    /** Full-screen canvases came with MIDP 2.0. */
    static boolean canFullScreen() {
        String profiles = System.getProperty("microedition.profiles");
        return profiles != null && profiles.indexOf("MIDP-2") >= 0;
    }

    static boolean hasAlpha() {
        return mircpro.display.numAlphaLevels() > 2;
    }

    static String[] split(String text, String separator) {
        Vector parts = new Vector();
        int start = 0;
        int at;
        while ((at = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, at));
            start = at + separator.length();
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    static String removeAll(String text, String[] parts) {
        for (int i = 0; i < parts.length; i++) {
            String[] pieces = split(text, parts[i]);
            StringBuffer rest = new StringBuffer();
            for (int j = 0; j < pieces.length; j++) {
                rest.append(pieces[j]);
            }
            text = rest.toString();
        }
        return text;
    }

    /** Puts the argument in place of the first %s. */
    static String substitute(String text, String argument) {
        int at = text.indexOf("%s");
        return at < 0 ? text : text.substring(0, at) + argument + text.substring(at + 2);
    }

    /** Turns the markup %b% %u% %r% %c% %n% into bold, underline, reverse, colour and new line. */
    static String decorate(String text) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            int code = i + 2 < text.length() && text.charAt(i) == '%' && text.charAt(i + 2) == '%' ? "burcn".indexOf(text.charAt(i + 1)) : -1;
            if (code < 0) {
                result.append(text.charAt(i));
            } else {
                result.append("\u0002\u001f\u0016\u0003\n".charAt(code));
                i += 2;
            }
        }
        return result.toString();
    }

    /**
     * Lines are stored as read in Config.encoding; this gives a fragment as the selected line shows
     * it, read again as UTF-8 where its bytes are UTF-8.
     */
    static String unescape(String text) {
        try {
            return decode(encode(text, Config.encoding), true);
        } catch (UTFDataFormatException e) {
            return text;
        }
    }

    static byte[] encode(String text, String encoding) {
        try {
            return text.getBytes(encoding);
        } catch (IOException e) {
            return text.getBytes();
        }
    }

    /** With utf8 the bytes are read as strict UTF-8, else in Config.encoding. */
    static String decode(byte[] bytes, boolean utf8) throws UTFDataFormatException {
        try {
            if (!utf8) {
                return new String(bytes, Config.encoding);
            }
            ByteArrayOutputStream framed = new ByteArrayOutputStream();
            framed.write(bytes.length >> 8);
            framed.write(bytes.length);
            framed.write(bytes, 0, bytes.length);
            return new DataInputStream(new ByteArrayInputStream(framed.toByteArray())).readUTF();
        } catch (UTFDataFormatException e) {
            throw e;
        } catch (IOException e) {
            return new String(bytes);
        }
    }
}
