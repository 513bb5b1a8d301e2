/*
 * Serves strings from a bundled key=value resource that is read lazily into a Hashtable on the
 * first lookup. Every public getter goes through lookup, which triggers load. load alternates
 * readKey and readValue on one stream, and these share the buffer and the eof flag. A parse error
 * sets failed, so load never retries, while a missing resource is retried on each call. reset
 * drops the table so that the next lookup can reload it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Hashtable;

public final class ResourceStrings {

  private StringBuffer buffer = new StringBuffer();
  private boolean eof = false;
  private Hashtable table;
  private String resourceName;
  private boolean loaded = false;
  private boolean failed = false;


  public ResourceStrings(String resourceName) {
    loaded = false;
    this.resourceName = resourceName;
  }


  public final String get(String key) {
    return lookup(key, null, true);
  }


  public final String getFormatted(String key, String substitute) {
    return lookup(key, substitute, true);
  }


  /**
   * Yields null instead of an error text when the resource cannot load or the key is absent; the
   * ex argument is not consulted.
   */
  public final String getOrNull(String key, boolean ex) {
    return lookup(key, null, false);
  }


  public final String lookup(String key, String substitute, boolean ex) {
    // load runs only while nothing is loaded; if it fails and ex is set, the caller gets a
    // readable error string instead of null.
    if (!loaded && !load()) {
      if (ex) {
        return new StringBuffer().append("Error read ").append(resourceName).toString();
      }

      return null;
    }


    // Ищем строку в таблице
    String str = (String) table.get(key);

    // For an unknown key the caller gets a Palette.decorate message naming the key and the
    // resource, or null when ex is false.
    if (str == null) {
      return ex ? Palette.decorate(new StringBuffer().append("%c%4Ошибка 34: ресурс %c%8'").
           append(key).append("'").append(" %c%4не найден! (Проверьте файл: %c%8")
           .append(resourceName).append(")%c%").toString()) : null;
    }

    // Подставляем параметр (если есть)
    if (substitute != null) {
      str = Palette.substitute(str, substitute);
    }

    return str;
  }


  public final void reset() {
    table = null;
    loaded = false;
    eof = true;
    buffer = null;
  }


  private boolean load() {
    if (failed) {
      return false;
    }

    DataInputStream dis = null;

    try {
      InputStream res = getClass().getResourceAsStream(resourceName);

      if (res == null) {
        return false;
      }

      dis = new DataInputStream(res);

      Hashtable _table = new Hashtable();
      String key, value;

      eof = false;
      buffer = new StringBuffer();

      key = readKey(dis); // Читаем ключ

      while (key != null) {
        // Достаем из строки ключ
        key = key.trim();

        // Blank or whitespace-only keys are skipped without reading a value, so empty lines are
        // harmless.
        if (key.length() > 0) {
          value = readValue(dis); // Читаем значение

          if (value != null) {
            _table.put(key, value.trim());
          }
        }
        key = readKey(dis);
      }
      // Закрываем файл
      dis.close();
      // Отмечаем, что таблица загружена
      loaded = true;
      // Сохраняем таблицу ключ=значение
      table = _table;

      return true;
    } catch (Exception ex) {
      // Больше не пытаемся читать файл
      failed = true;
      reset();
    } finally {
      // Закрываем файл
      if (dis != null) {
        try {
          dis.close();
        } catch (IOException ioex) {
        }
      }
    }

    return false;
  }


  private String readKey(DataInputStream dis) throws IOException {
    if (eof) {
      return null;
    }

    int c;
    buffer.setLength(0);

    // Читаем строку до '=' или конца строки

    while (((c = dis.read()) > 0) && (c != '\n') && (c != '=')) {
      buffer.append((char) c);
    }

    if (c == -1) {
      eof = true;
      return null;
    }

    return buffer.toString();
  }


  private String readValue(InputStream is) throws IOException {
    if (eof) {
      return null;
    }

    buffer.setLength(0);

    int value;

    while (((value = is.read()) > 0) && (value != '\n')) {
      // The high nibble picks the UTF-8 form: 0–7 is one byte, 12–13 is two bytes and 14 is three
      // bytes, while continuation bytes (8–11) and four-byte leads (15) are rejected; for example
      // 0xD0 0x9F gives (16<<6)|31 = 1055.
      switch ((value & 255) >> 4) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7://0xxxxxxx
          buffer.append((char) value);
          continue;
        case 12:
        case 13://110x xxxx   10xx xxxx
          int second = readByte(is);

          if ((second & 0xc0) != 128) {
            throw new UTFDataFormatException();
          }

          buffer.append((char) (((value & 31) << 6) | (second & 63)));
          continue;
        case 14:

          second = readByte(is);

          int third = readByte(is);

          if (((second & 0xc0) != 128) || ((third & 0xc0) != 128)) { //1110 xxxx:10xx xxxx:10xx xxxx
            throw new UTFDataFormatException();
          }

          buffer.append((char) (((value & 15) << 12) | ((second & 63) << 6) | (third & 63)));
          continue;
        default:
          throw new UTFDataFormatException();
      }
    }

    return buffer.toString();
  }


  private int readByte(InputStream is) throws IOException {
    int value = is.read();

    // A sequence cut off by end of stream or a newline sets eof and throws, which makes load mark
    // the resource failed.
    if ((value < 0) || (value == '\n')) {
      eof = true;
      throw new UTFDataFormatException();
    }

    return value;
  }

}
