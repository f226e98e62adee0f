package com.lanlera.backup.swiftp.server;

import com.lanlera.backup.DebugLog;
import com.lanlera.backup.swiftp.FtpSettings;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Handles one FTP control connection. Each line received from the client is
 * passed to FtpCmd for dispatching.
 */
public class SessionThread extends Thread {

  /**
   * Buffer size for each reply that writeBytes sends on the control socket.
   */
  public static final int DATA_CHUNK_SIZE = 65536;

  private Socket cmdSocket;

  private boolean pasvMode = false;
  private boolean binaryMode = false;

  // These variables keep track of our current user state
  private String userName = null;
  private boolean userAuthenticated = false;
  /**
   * Every session starts in the chroot directory from FtpSettings.
   */
  private File workingDir = FtpSettings.getChrootDir();

  private Socket dataSocket = null;
  private LocalDataSocket localDataSocket;
  private File renameFrom = null;
  private OutputStream dataOutputStream = null;

  protected String encoding = "UTF-8"; // text encoding for sent strings

  long offset = -1;
  long endPosition = -1;

  private String[] formatTypes = {"Size", "Modify", "Type", "Perm"};
  private int authFails = 0;
  private String hashingAlgorithm = "SHA-1";

  private static final int MAX_AUTH_FAILS = 3;
  private boolean sendWelcomeBanner;

  /**
   * @param socket the accepted control connection
   * @param dataSocket the LocalDataSocket which will be asked to generate
   * connections for data transfer
   */
  public SessionThread(final Socket socket, final LocalDataSocket dataSocket) {
    cmdSocket = socket;
    this.localDataSocket = dataSocket;
    sendWelcomeBanner = true;
  }

  /**
   * Encodes with the platform default charset, not with the session's encoding field.
   */
  public static ByteBuffer stringToBB(final String s) {
    return ByteBuffer.wrap(s.getBytes());
  }

  /**
   * The check is strictly greater than MAX_AUTH_FAILS, so with 3 the session closes on the fourth
   * failure. A success does not reset the count.
   */
  public void authAttempt(boolean authenticated) {
    if (authenticated) {
      DebugLog.info("Authentication complete");
      this.userAuthenticated = true;
    } else {
      authFails++;
      DebugLog.info("Auth failed: " + authFails + "/" + MAX_AUTH_FAILS);
      if (authFails > MAX_AUTH_FAILS) {
        DebugLog.info("Too many auth fails, quitting session");
        quit();
      }
    }
  }

  /**
   * Can be called with no data connection open. Close errors are ignored, and both fields end up
   * null.
   */
  public void closeDataSocket() {
    DebugLog.debug("Closing data socket");
    if (dataOutputStream != null) {
      try {
        dataOutputStream.close();
      } catch (IOException ex) {
      }
      dataOutputStream = null;
    }
    if (dataSocket != null) {
      try {
        dataSocket.close();
      } catch (IOException e) {
      }
    }
    dataSocket = null;
  }

  /**
   * Shut down the socket associated with this session (if it is not already
   * shut down)
   */
  public void closeSocket() {
    if (cmdSocket == null) {
      return;
    }
    try {
      cmdSocket.close();
    } catch (IOException e) { // Exception on close, ignore
    }
  }

  public Socket getDataSocket() {
    return dataSocket;
  }

  public InetAddress getDataSocketPasvIp() {
    // The PASV reply advertises the local address the client already reached on the control
    // connection.
    return cmdSocket.getLocalAddress();
  }

  public String getEncoding() {
    return encoding;
  }

  public String[] getFormatTypes() {
    return formatTypes;
  }

  public String getHashingAlgorithm() {
    return hashingAlgorithm;
  }

  public File getRenameFrom() {
    return renameFrom;
  }

  protected Socket getSocket() {
    return cmdSocket;
  }

  public String getUserName() {
    return userName;
  }

  /**
   * @return the current working directory
   */
  public File getWorkingDir() {
    return workingDir;
  }

  public boolean isAnonymouslyLoggedIn() {
    // True only when anonymous access is enabled and the user has not logged in with credentials.
    return (!userAuthenticated && FtpSettings.isAnonymousAllowed());
  }

  public boolean isAuthenticated() {
    // With anonymous access enabled this is true even before any login.
    return userAuthenticated || FtpSettings.isAnonymousAllowed();
  }

  public boolean isBinaryMode() {
    return binaryMode;
  }

  public boolean isPasvMode() {
    return pasvMode;
  }

  public boolean isUserLoggedIn() {
    return userAuthenticated;
  }

  public int onPasv() {
    return localDataSocket.onPasv();
  }

  public boolean onPort(final InetAddress dest, final int port) {
    return localDataSocket.onPort(dest, port);
  }

  public boolean openDataSocket() {
    try {
      // If this returns null, dataSocket stays null, so later sends and receives report that no
      // connection exists.
      dataSocket = localDataSocket.onTransfer();
      if (dataSocket == null) {
        DebugLog.info("dataSocketFactory.onTransfer() returned null");
        return false;
      }
      dataOutputStream = dataSocket.getOutputStream();
    } catch (IOException ex) {
      DebugLog.info("IOException getting OutputStream for data socket");
      dataSocket = null;
      return false;
    }
    return true;
  }

  /**
   * Closing the control socket makes the pending readLine in run fail or return, which ends the
   * session loop.
   */
  public void quit() {
    DebugLog.debug("SessionThread told to quit");
    closeSocket();
  }

  /**
   * Receive bytes from the data socket
   * @return the number of bytes read, -1 at end of stream, 0 on read error,
   * -2 if there is no connected data socket
   */
  public int receiveFromDataSocket(final byte[] buf) {
    String err = null;
    if (dataSocket == null) {
      err = "Can't receive from null dataSocket";
    } else if (!dataSocket.isConnected()) {
      err = "Can't receive from unconnected socket";
    }
    if (err != null) {
      DebugLog.info(err);
      return -2;
    }
    int bytesRead = 0;
    try {
      final InputStream inputStream = dataSocket.getInputStream();
      // buf must not be empty. A read into a zero-length buffer returns 0, and this loop would
      // never end.
      do {
        bytesRead = inputStream.read(buf, 0, buf.length);
      } while (bytesRead == 0);
    } catch (IOException e) {
      DebugLog.info("Error reading data socket");
      return 0;
    }
    return bytesRead;
  }

  /**
   * Loop which gets a line, passes it the command class, and responds to the
   * result.
   */
  @Override
  public void run() {
    DebugLog.info("SessionThread started");
    // The greeting goes out before the first read, so the client sees it before sending any
    // command.
    if (sendWelcomeBanner) {
      writeString("220 SwiFTP 1.0.27 ready\r\n");
    }

    try {
      final BufferedReader in = new BufferedReader(new InputStreamReader(cmdSocket.getInputStream()), 8192);
      while (true) {
        final String line = in.readLine();
        // Null means the client closed its side of the control connection.
        if (line == null) {
          DebugLog.info("readLine gave null, quitting");
          break;
        }
        DebugLog.debug("Received line from client: " + line);
        // Commands run on this thread, so the next line is not read until this command returns.
        FtpCmd.dispatchCommand(this, line);
      }
    } catch (IOException e) {
      DebugLog.info("Connection was dropped");
    }
    // Reached both on a clean close and on a dropped connection.
    closeSocket();
  }

  public boolean sendViaDataSocket(final String s) {
    try {
      // Data sent on the data connection uses the encoding set through setEncoding, not the
      // platform default.
      final byte[] bytes = s.getBytes(encoding);
      DebugLog.debug("Using data connection encoding: " + encoding);
      return sendViaDataSocket(bytes, 0, bytes.length);
    } catch (UnsupportedEncodingException e) {
      DebugLog.error("Unsupported encoding for data socket send");
      return false;
    }
  }

  /**
   * Sends a byte[] via the data socket which is connected to the client end.
   *
   * @param bytes
   * @param len
   * @param offset offset into bytes to start sending
   * @return true if the data sending was successful, false on error
   */
  public boolean sendViaDataSocket(final byte[] bytes, final int offset, final int len) {
    if (dataOutputStream == null) {
      DebugLog.info("Can't send via null dataOutputStream");
      return false;
    }
    // A zero length returns without writing and without counting any traffic.
    if (len == 0) {
      return true; // This isn't an "error"
    }

    try {
      dataOutputStream.write(bytes, offset, len);
    } catch (IOException ex) {
      DebugLog.error("Couldn't write output stream for data socket, error:" + ex.toString());
      return false;
    }
    // Traffic is counted only after the write has succeeded.
    localDataSocket.reportTraffic(len);
    return true;
  }

  public void setBinaryMode(final boolean binaryMode) {
    this.binaryMode = binaryMode;
  }

  public void setDataSocket(final Socket dataSocket) {
    this.dataSocket = dataSocket;
  }

  public void setEncoding(final String encoding) {
    this.encoding = encoding;
  }

  /**
   * @param formatTypes the formatTypes to set
   */
  public void setFormatTypes(final String[] formatTypes) {
    this.formatTypes = formatTypes;
  }

  /**
   * @param hashingAlgorithm the hashingAlgorithm to set
   */
  public void setHashingAlgorithm(final String hashingAlgorithm) {
    this.hashingAlgorithm = hashingAlgorithm;
  }

  /**
   * @param renameFrom the file to rename
   */
  public void setRenameFrom(final File renameFrom) {
    this.renameFrom = renameFrom;
  }

  public void setUserName(final String userName) {
    this.userName = userName;
  }

  /**
   * Set the working directory, stored in canonical absolute form.
   *
   * @param d the new working directory
   */
  public void setWorkingDir(final File d) {
    try {
      // The canonical form resolves "." and ".." segments. On IOException, workingDir keeps its
      // previous value.
      workingDir = d.getCanonicalFile().getAbsoluteFile();
    } catch (IOException e) {
      DebugLog.info("SessionThread canonical error");
    }
  }

  public void writeBytes(final byte[] buffer) {
    try {
      // A new buffer is made for each call. The flush below sends everything before the buffer is
      // dropped, so no reply is held back.
      final OutputStream output = new BufferedOutputStream(cmdSocket.getOutputStream(), DATA_CHUNK_SIZE);
      output.write(buffer);
      output.flush();
      localDataSocket.reportTraffic(buffer.length);
    } catch (IOException e) {
      DebugLog.info("Exception writing socket");
      // A failed write closes the control socket, which then ends the loop in run.
      closeSocket();
    }
  }

  public void writeString(final String str) {
    byte[] strBytes;
    try {
      strBytes = str.getBytes(encoding);
    } catch (UnsupportedEncodingException e) {
      DebugLog.error("Unsupported encoding: " + encoding);
      // Falls back to the default charset so the reply is still sent.
      strBytes = str.getBytes();
    }
    writeBytes(strBytes);
  }

}
