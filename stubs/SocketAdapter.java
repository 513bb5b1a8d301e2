import java.io.IOException;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.cldc.socket.ServerSocketConnection;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Host adapter for MicroEmulator (not part of the MIDlet): MIDP 2.0 opens a server socket on a
 * port the system picks with "socket://", which MicroEmulator 2.0.4 cannot parse. Passed with
 * --impl SocketAdapter, this opens that form on a free port and hands every other socket URL on
 * to MicroEmulator's own connection.
 */
public class SocketAdapter extends ConnectorAdapter implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("socket", this);
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        if (name.equals("socket://")) {
            return new ServerSocketConnection(0);
        }
        return new org.microemu.cldc.socket.Connection().open(name);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }
}
