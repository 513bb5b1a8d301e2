import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class DccTransfer implements Runnable, CommandListener {

  private Display display;
  private Displayable returnScreen;

  private Command yesCommand = new Command("Да", Command.OK, 1);
  private Command noCommand = new Command("Нет", Command.CANCEL, 1);

  private int mode;
  private String fileName, port;
  private long address;
  private int fileSize;
  private String nick;


  /**
   * Конструктор для открытия выбора файла
   */
  public DccTransfer(Display display, Displayable returnScreen) {
    this.display = display;
    this.returnScreen = returnScreen;
    mode = 2;
  }

  /**
   * Конструктор отсылающей стороны
   */
  public DccTransfer(String nick, Display display, Displayable returnScreen) {
    this.nick = nick;
    this.display = display;
    this.returnScreen = returnScreen;
    mode = 1;
  }

  /**
   * Конструктор принимающей стороны
   */
  public DccTransfer(
      Display display, String fileName, long address, String port, int fileSize, String nick, Displayable returnScreen) {
    this.fileName = fileName;
    this.address = address;
    this.port = port;
    this.fileSize = fileSize;
    this.display = display;
    this.nick = nick;
    this.returnScreen = returnScreen;
    mode = 0;

    Alert alert = new Alert("DCC прием", "Принять файл " + fileName + " (" +
        (fileSize / 1024) + " KB ) от " + nick + " ?", null, AlertType.CONFIRMATION);
    alert.addCommand(yesCommand);
    alert.addCommand(noCommand);
    alert.setCommandListener(this);

    display.setCurrent(alert);

  }

  private static String baseName(String name) {
    int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    return cut >= 0 ? name.substring(cut + 1) : name;
  }

  public final void commandAction(Command cmd, Displayable d) {
    display.setCurrent(returnScreen);
    if (cmd == yesCommand) {
      new Thread(this).start();
    }
  }

  private void sendFile() {
    ServerSocketConnection server = null;
    FileConnection connection = null;
    DataInputStream fis = null;
    SocketConnection clientCon = null;
    DataOutputStream outputStream = null;
    try {
      // инициализируем socket
      server = (ServerSocketConnection) Connector.open("socket://");
      int port = server.getLocalPort();
      String localAddress = server.getLocalAddress();

      System.out.println("LOCALADDRESS: " + localAddress + ":" + port);
      String[] bytes = Palette.split(localAddress, ".");
      long address =
        Long.parseLong(bytes[0]) * 256 * 256 * 256 +
        Long.parseLong(bytes[1]) * 256 * 256 +
        Long.parseLong(bytes[2]) * 256 +
        Long.parseLong(bytes[3]);

      // выбираем файл для отсылки
      FileChooser chooser = new FileChooser(display, returnScreen);
      fileName = chooser.chooseFile(false);
      if (fileName == null || fileName.length() <= 0) {
        LayoutConfig.logger.log("Передумали отправлять");
        return;
      }
      // получаем имя файла и его размер
      connection = (FileConnection) Connector.open("file://" + fileName, Connector.READ);
      while (fileName.indexOf("/") != -1) {
        fileName = fileName.substring(fileName.indexOf("/") + 1, fileName.length());
      }
      fileSize =(int)connection.fileSize();

      LayoutConfig.logger.log("Отправляю файл " + fileName + " юзеру " + nick + " (IP:" + localAddress + ")");
      Alert alert = new Alert("Отправка", "Отправка " + fileName + " " + nick +
          " IP:" + localAddress, null, AlertType.CONFIRMATION);
      alert.setCommandListener(this);
      alert.setTimeout(3000);
      display.setCurrent(alert);

      mircpro.send("NOTICE " + nick + " :DCC Send " + fileName + " (" + localAddress + ")");
      mircpro.send("PRIVMSG " + nick + " :\u0001DCC SEND " + fileName + " " + address + " " + port + " " + fileSize);

      int offset = 0;
      int readLimit = 512;
      int total = 0;
      clientCon = (SocketConnection) server.acceptAndOpen();
      outputStream = clientCon.openDataOutputStream();
      System.out.println("PRE SEND");
      fis = connection.openDataInputStream();

      while (readLimit == 512) {

        // Читаем из файла пакет в 512 байт
        System.out.println("Sending: " + readLimit);
        if (offset + readLimit > fileSize) {
          readLimit = fileSize - offset;
        }
        offset += readLimit;
        byte[] packet = new byte[readLimit];
        fis.readFully(packet);

        outputStream.write(packet);
        total += packet.length;

        // Отправляем данные из буфера в сокет
        outputStream.flush();
      }
      System.out.println("AFT SEND");

      try {
        outputStream.close();
        clientCon.close();
        System.gc();
      } catch (Exception ex) {
        Alert alert1 = new Alert("Отправка", "Ошибка отправки " + fileName + " " + nick + ".\n" +
            ex.toString(), null, AlertType.CONFIRMATION);
        alert1.setCommandListener(this);
        alert1.setTimeout(3000);
        display.setCurrent(alert1);
        LayoutConfig.logger.log("Ошибка отправки: " + ex.toString());
        return;
      }

      Alert alert1 = new Alert("Отправка", "Отправка " + fileName + " " + nick + " завершена", null, AlertType.CONFIRMATION);
      alert1.setCommandListener(this);
      alert1.setTimeout(3000);
      display.setCurrent(alert1);
      // Обновляем счетчики трафика
      Traffic.sent += total;
      LayoutConfig.logger.log("* Отправлено: " + AppController.formatSize(total));

    } catch (Exception ex) {
      LayoutConfig.logger.log("Ошибка: " + ex.toString());
    } finally {
      try {
        if (fis != null) fis.close();
        if (connection != null) connection.close();
        if (server != null) server.close();
        if (outputStream != null) outputStream.close();
        if (clientCon != null) clientCon.close();
      } catch (IOException e) {
      }
    }
  }

  public final void run() {
    StreamConnection clientConnection = null;
    DataInputStream inputStream = null;
    try {
      // Принимаем файл
      if (mode == 0) {

        String sAddress = Long.toString((address & 0xFF000000) >> 24)
          + "." + Long.toString((address & 0xFF0000) >> 16)
          + "." + Long.toString((address & 0xFF00) >> 8)
          + "." + Long.toString(address & 0xFF);

        System.out.println("IP: " + sAddress + ":" + port);
        LayoutConfig.logger.log("Принимается " + fileName + " " + nick + "(" + sAddress + ":" + port + ")");

        clientConnection = (StreamConnection) Connector.open(
            "socket://" + sAddress + ":" + port, Connector.READ_WRITE);

        inputStream = clientConnection.openDataInputStream();

        FileChooser fc = new FileChooser(display, returnScreen);
        fc.receiveFile(inputStream, fileSize, baseName(fileName));

        try {
          // Закрываем потоки
          inputStream.close();
          clientConnection.close();
        } catch (Exception ex) {
          LayoutConfig.logger.log("Ошибка получения fielname от " + nick);
          Alert alert = new Alert("Получение", "Ошибка получения " + fileName + " от " + nick + ".\n" +
              ex.toString(), null, AlertType.CONFIRMATION);
          alert.setCommandListener(this);
          alert.setTimeout(3000);
          display.setCurrent(alert);
          return;
        }

        Traffic.received += fileSize;
        LayoutConfig.logger.log("Принято: " + AppController.formatSize(fileSize));

        Alert alert = new Alert("Получение", "Получение " + fileName + " от " + nick + " завершено", null, AlertType.CONFIRMATION);
        alert.setCommandListener(this);
        alert.setTimeout(3000);
        display.setCurrent(alert);
      } else if (mode == 1) {
        sendFile();
      } else if (mode == 2) {
        FileChooser fc = new FileChooser(display, returnScreen);
        fc.preselected = true;
        fc.chooseFile(false);
      }
    } catch (Exception ex) {
      LayoutConfig.logger.log("Ошибка: " + ex.toString());
    } finally {
      try {
        if (inputStream != null) inputStream.close();
        if (clientConnection != null) clientConnection.close();
      } catch (IOException e) {
      }
    }
  }

}
