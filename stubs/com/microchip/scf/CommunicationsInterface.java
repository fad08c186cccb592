// Stand-in for the host program's interface that loads this adapter: the host is not in this
// repository, so this holds only the methods the adapter implements, as the adapter declares them.
package com.microchip.scf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface CommunicationsInterface {

    String[] getAttachedDevices() throws IOException;

    boolean connect() throws IOException;

    boolean disconnect() throws IOException;

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    void setDeviceName(String name);

    String getDeviceName();

    void setTimeOut(int timeOutinSeconds);

    boolean isOpen();
}
