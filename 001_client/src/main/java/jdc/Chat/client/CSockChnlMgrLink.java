/*
 * Keeps the client's long-lived socket to the chat server's manager. The constructor sends one
 * form-feed separated validation line (user name, command, admin flag, password), reads one reply
 * line, and rejects an invalid user name or password reply before anything else starts. A reader
 * thread is started only after that handshake succeeds; its run loop checks each incoming
 * server-to-client line, hands valid ones to processChatManagerMessage, and stops on a disconnect
 * notice or end of stream. Commands go the other way, each over a fresh short-lived socket to the
 * main port.
 */
package jdc.Chat.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.StringTokenizer;

import jdc.Chat.common.Protocol;

final class CSockChnlMgrLink
  extends CChnlMgrLink
  implements Runnable
{
  //
  // The socket connection is used by the client to receive chat messages
  // from the server on behalf of different users in different channels.
  //
  private DataInputStream inpDS;
  private PrintStream outPS;
  private Socket sock;
  private int serverSockMainPort;

  CSockChnlMgrLink(ChatControls chatControls, Socket sock,
		   boolean isChatAdminRole, String passwd,
		   int serverSockMainPort)
    throws ServerErrorException, ServerConnectionErrorException
  {
    this.chatControls = chatControls;
    this.sock = sock;
    this.serverSockMainPort = serverSockMainPort;

    // Ask the server to validate the user name (and password) for this user.
    try {
      inpDS = new DataInputStream( new BufferedInputStream( sock.getInputStream() ) );
      // Autoflush is on, so the validation line is sent as soon as println returns and the
      // blocking readLine below is not left waiting on buffered output.
      outPS = new PrintStream( new BufferedOutputStream( sock.getOutputStream() ), true );
      outPS.println( chatControls.userName + "\f" + "CS_VALIDATE_USER_NAME" + "\f" +
		     (isChatAdminRole ? "true" : "false") + "\f" + passwd );
      String str = inpDS.readLine();
      // A null reply means the server closed the stream before answering; turning it into an
      // IOException sends it to the handler below, which closes the socket.
      if (str == null) throw new IOException("Connection closed by server");
      StringTokenizer st = new StringTokenizer(str, "\f");
      String msgType = st.nextToken();
      if (msgType.equals("SC_USER_NAME_INVALID_MSG"))
	throw new ServerErrorException("Username is invalid (duplicate name)");
      if (msgType.equals("SC_PASSWORD_INVALID_MSG"))
	throw new ServerErrorException("Invalid administrative password");
      System.out.println("@@ Established socket comm with server");
    } catch (IOException e) {
      System.out.println("@@ I/O Error in CSockChnlMgrLink: " + e);
      try {
        sock.close();
      } catch (IOException ex) {}
      throw new ServerConnectionErrorException("Error setting up I/O pipes");
    }
    // The reader thread starts only after validation, so run never sees the handshake reply.
    thr = new Thread(this);
    thr.start();
  }

  
  public void run() {
    String msg;

    try {
      while ((msg = inpDS.readLine()) != null) {
	// Lines that fail the protocol check are logged and skipped, and the loop keeps reading.
	if (!Protocol.s_validateSCMessage(msg)) {
	  System.out.println("@@ Invalid msg in CSockChnlMgrLink: " + msg);
	  continue;
	}
	if (msg.equals("SC_DISCONNECTED_FROM_CHAT")) {
	  inpDS.close(); outPS.close(); sock.close(); break;
	}
	processChatManagerMessage(msg);
      }
    } catch (IOException e) {
      System.out.println("@@ Error reading from server in CSockChnlMgrLink: " + e);
    }
    try {
      sock.close();
    } catch (IOException e) {}
  }

  void sendCmdMsgToServer(String cmdMsg) {
    try {
      // Each command opens its own socket to the applet's code-base host on the main port, writes
      // one line and closes; no reply is read, and a failure is only logged.
      Socket tempSock = new Socket(chatControls.applet.getCodeBase().getHost(), serverSockMainPort);
      PrintStream outPS = new PrintStream( new BufferedOutputStream( tempSock.getOutputStream() ), true);
      outPS.println(cmdMsg);
      outPS.close();
      tempSock.close();
    } catch (IOException e) {
      System.out.println("@@ Error sending cmd msg to server...");
    }
  }
  

  // *** Overriding CChnlMgrLink's method

  CChannelLink createChannelLink(boolean isModerated,  ChatControls chatControls, int roomPortNum, ChnlDiscussion chnlDiscussion, String joinMode) throws ServerErrorException {
    return new CSockChannelLink(chatControls, roomPortNum, chnlDiscussion, joinMode, isModerated);
  }

}
