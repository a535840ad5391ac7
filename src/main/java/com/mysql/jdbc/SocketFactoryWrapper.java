/*
 * Adapts a factory of the package's older SocketFactory type to the newer protocol socket-factory
 * interface. Connecting and the two handshake hooks go to the wrapped factory, while the TLS
 * handshake runs the inherited standard implementation.
 */
package com.mysql.jdbc;

import java.io.Closeable;
import java.io.IOException;

import com.mysql.cj.conf.PropertySet;
import com.mysql.cj.log.Log;
import com.mysql.cj.protocol.ServerSession;
import com.mysql.cj.protocol.SocketConnection;
import com.mysql.cj.protocol.StandardSocketFactory;

public class SocketFactoryWrapper extends StandardSocketFactory
        implements com.mysql.cj.protocol.SocketFactory {

    SocketFactory socketFactory;

    public SocketFactoryWrapper(SocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    @Override
    public <T extends Closeable> T connect(String hostname, int portNumber, PropertySet pSet, int loginTimeout) throws IOException {
        // The property set is flattened to Properties for the wrapped factory. The socket it
        // returns is both kept in the inherited rawSocket field and returned, cast unchecked to
        // whatever Closeable type the caller expects.
        this.rawSocket = this.socketFactory.connect(hostname, portNumber, pSet.exposeAsProperties());
        return (T) this.rawSocket;
    }

    @Override
    public <T extends Closeable> T performTlsHandshake(SocketConnection socketConnection, ServerSession serverSession, Log log) throws IOException {
        // Only connect and the before/after hooks reach the wrapped factory; the handshake itself
        // stays with the parent class.
        return super.performTlsHandshake(socketConnection, serverSession, log);
    }

    @Override
    public void beforeHandshake() throws IOException {
        this.socketFactory.beforeHandshake();
    }

    @Override
    public void afterHandshake() throws IOException {
        this.socketFactory.afterHandshake();
    }
}
