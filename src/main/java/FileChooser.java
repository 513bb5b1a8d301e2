/*
 * Lets a worker thread block on a JSR-75 file browser shown as an LCDUI List until the user
 * decides. chooseFile shows the roots and waits on this object's monitor. commandAction runs on
 * the UI thread and either moves between folders through show, or sets result and done and then
 * notifies the waiter. receiveFile picks a target folder this way and copies a stream into a file
 * there. A path chosen while preselected is set is kept statically, and the next plain file
 * request takes it without showing the list.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Browses the roots, folders and files of JSR-75 on a List. Paths are kept as "/root/dir/file",
 * the form that is opened as "file://" + path.
 */
final class FileChooser implements CommandListener {
    /** A file picked ahead of time, taken by the next choice of a file instead of asking. */
    private static String kept;
    /**
     * When set, the shortcut through kept is skipped and the path chosen here is stored in kept
     * for a later request.
     */
    boolean preselected;
    private final Display display;
    private final Displayable returnScreen;
    private final List list = new List("Файлы", List.IMPLICIT);
    private final Command chooseCommand = new Command("Выбрать папку", Command.SCREEN, 1);
    private final Command cancelCommand = new Command("Отмена", Command.CANCEL, 1);
    private String folder = "/";
    private boolean pickFolder;
    private String result;
    private boolean done;

    FileChooser(Display display, Displayable returnScreen) {
        this.display = display;
        this.returnScreen = returnScreen;
        list.addCommand(cancelCommand);
        list.setCommandListener(this);
    }

    /** Blocks until the user picks a file (or a folder) or cancels; null on cancel. */
    synchronized String chooseFile(boolean pickFolder) {
        // Only a file request that is not itself preselecting uses the kept path, and it consumes
        // the path.
        if (!pickFolder && !preselected && kept != null) {
            result = kept;
            kept = null;
            return result;
        }
        this.pickFolder = pickFolder;
        // The choose command is added only in folder mode, so only then can the current folder
        // itself become the result.
        if (pickFolder) {
            list.addCommand(chooseCommand);
        }
        show("/");
        // wait releases the monitor so the synchronized commandAction can run. Cancel also sets
        // done while leaving result null, which is returned as null.
        while (!done) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        if (preselected) {
            kept = result;
        }
        display.setCurrent(returnScreen);
        return result;
    }

    /** Asks for a folder and writes size bytes of the stream into the file name there; a stream
     * that ends before them fails. */
    void receiveFile(DataInputStream in, int size, String name) throws IOException {
        String target = chooseFile(true);
        if (target == null) {
            throw new IOException("Прием отменен");
        }
        FileConnection file = (FileConnection) Connector.open("file://" + target + name);
        // An existing file is cut to zero first, so no bytes from its old tail remain after a
        // shorter write.
        if (file.exists()) {
            file.truncate(0);
        } else {
            file.create();
        }
        OutputStream out = file.openOutputStream();
        try {
            byte[] buffer = new byte[512];
            int read;
            // Each read asks for at most the bytes still owed. For example, a size of 1300 is read
            // as 512, 512 and 276. A read of 0 or -1 ends the loop early.
            while (size > 0 && (read = in.read(buffer, 0, Math.min(size, buffer.length))) > 0) {
                out.write(buffer, 0, read);
                size -= read;
            }
            if (size > 0) {
                throw new IOException("Прием прерван");
            }
        } finally {
            out.close();
            file.close();
        }
    }

    private void show(String path) {
        folder = path;
        list.deleteAll();
        list.setTitle(path);
        try {
            Enumeration names;
            // The top level lists the file system roots and has no ".." entry.
            if (path.equals("/")) {
                names = FileSystemRegistry.listRoots();
            } else {
                list.append("..", null);
                FileConnection dir = (FileConnection) Connector.open("file://" + path, Connector.READ);
                names = dir.list();
                dir.close();
            }
            while (names.hasMoreElements()) {
                list.append((String) names.nextElement(), null);
            }
        } catch (IOException e) {
            list.append(e.toString(), null);
        }
        display.setCurrent(list);
    }

    public synchronized void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            String name = list.getString(list.getSelectedIndex());
            if (name.equals("..")) {
                // Steps up one level by finding the slash before the trailing one. For example,
                // "/E:/Music/" becomes "/E:/", and "/E:/" becomes "/".
                show(folder.substring(0, folder.lastIndexOf('/', folder.length() - 2) + 1));
                return;
            }
            // JSR-75 lists directories and roots with a trailing '/', which is how they are told
            // apart from files.
            if (name.endsWith("/")) {
                show(folder + name);
                return;
            }
            // In folder mode, selecting a file leaves the list open and does nothing.
            if (pickFolder) {
                return;
            }
            result = folder + name;
        } else if (c == chooseCommand) {
            result = folder;
        }
        // Cancel reaches this point as well, ending the wait with result left unchanged.
        done = true;
        notifyAll();
    }
}
