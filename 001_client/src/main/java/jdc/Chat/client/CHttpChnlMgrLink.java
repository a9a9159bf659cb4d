/*
 * Channel-manager link over HTTP. The constructor first validates the user name, and an optional
 * admin password, with a synchronous GET. Only after that does it start a thread that long-polls
 * the manager with CS_GET_NEXT_MSG and hands each valid reply line to processChatManagerMessage,
 * whose notify wakes callers blocked in createNewRoom or connectToChatRoom. Commands are single
 * GETs with the encoded message as the path, and rooms joined through this link get an HTTP
 * channel link on the port the manager returns.
 */
package jdc.Chat.client;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

import jdc.Chat.common.HttpEncodeDecode;
import jdc.Chat.common.Protocol;

final class CHttpChnlMgrLink extends CChnlMgrLink implements Runnable {
   private URL baseUrl;

   CHttpChnlMgrLink(ChatControls cntrls,
                    boolean isChatAdminRole,
                    String adminPassword,
                    int srvrChnlMgrPortNum) throws ServerErrorException, ServerConnectionErrorException {
      URLConnection   urlConn;
      DataInputStream inpDS;
      String          msgToSend;
      String          inpRcvd, msgRcvdType;

      //init vars
      chatControls = cntrls;

      try {
         // A URL problem is reported as a connection error before anything is sent.
         baseUrl = new URL("http://"+chatControls.applet.getCodeBase().getHost()+":"+srvrChnlMgrPortNum+"/");
      } catch (MalformedURLException e) {
         System.out.println("@@ URL formation error: "+ e);
         throw new ServerConnectionErrorException("Error forming base URL");
      }

      //Validate the userName
      msgToSend = chatControls.userName+
                   "\f"+
                   "CS_VALIDATE_USER_NAME"+
                   "\f"+
                   (isChatAdminRole ? "true" : "false")+
                   "\f"+
                   adminPassword;

      // The admin role goes as the text true or false, followed by the password; the whole message
      // becomes the request path.
      msgToSend = HttpEncodeDecode.encode(msgToSend);

      try {
         urlConn = (new URL(baseUrl, msgToSend)).openConnection();
         urlConn.setUseCaches(false);
         inpDS = new DataInputStream(new BufferedInputStream(urlConn.getInputStream()));
         // Only the first reply line is read. Its first form-feed token decides the outcome, and
         // any type other than the two rejections counts as accepted.
         inpRcvd = inpDS.readLine();
         // A connection that closes without a reply is turned into an IOException so that it is
         // reported as a connection error.
         if (inpRcvd == null) {
            inpDS.close();
            throw new IOException("Empty reply from server");
         }
         msgRcvdType = ((new StringTokenizer(inpRcvd, "\f")).nextToken());
         inpDS.close();
         if (msgRcvdType.equals("SC_USER_NAME_INVALID_MSG")) {
            throw new ServerErrorException("Username is invalid (duplicate name)");
         } else if (msgRcvdType.equals("SC_PASSWORD_INVALID_MSG")) {
            throw new ServerErrorException("Invalid administrative password");
         }
      } catch (IOException e) {
         // Any I/O failure during validation, including the empty reply, is rethrown as
         // ServerConnectionErrorException, and no reader thread is started.
         System.out.println("@@ Exception in CHttpChnlMgrLink: "+e);
         throw new ServerConnectionErrorException("Error doing HTTP I/O with server (probably no server)");
      }

      //spawn a thread to listen to messages from the server
      thr = new Thread(this);
      // The thread starts only after validation, so manager messages are processed only for an
      // accepted user.
      thr.start();
   }

   public void run() {
      DataInputStream inpDS = null;
      String          inpRdStr;
      String          wait4NextMsg_str;
      URLConnection   urlConn;

      wait4NextMsg_str =
                   chatControls.userName+
                   "\f"+
                   "CS_GET_NEXT_MSG";

      // Encoded once and reused for every poll.
      wait4NextMsg_str = HttpEncodeDecode.encode(wait4NextMsg_str);

      try {
         while (true) {
            // Send the CS_GET_NEXT_MSG request message asynchronously.
            urlConn = (new URL(baseUrl, wait4NextMsg_str)).openConnection();
            urlConn.setUseCaches(false);
            inpDS = new DataInputStream(new BufferedInputStream(urlConn.getInputStream()));

            while ((inpRdStr = inpDS.readLine()) != null) {
               if (!Protocol.s_validateSCMessage(inpRdStr)) {
                  System.out.println("@@ Invalid msg in CHttpChnlMgrLink: "+inpRdStr);
                  continue;
               }
               // This is the server's answer to the sign-off sent by disconnectFromChat(false); it
               // ends polling for good.
               if (inpRdStr.equals("SC_DISCONNECTED_FROM_CHAT")) {
                  inpDS.close();
                  return;
               }
               processChatManagerMessage(inpRdStr);
            }
            inpDS.close();
         }
      } catch (IOException e) {
         try {
            if (inpDS != null) inpDS.close();
         } catch (IOException ex) {}
         // Unless a disconnect was requested, a fresh thread resumes polling and thr is pointed at
         // it so disconnectFromChat(true) can stop it.
         if (!disconnectedFromChat) {
            System.out.println("@@ Error communicating with Forum Server: << "+
                                e.getMessage()+" >>. Reconnecting...");
            (thr = new Thread(this)).start();
         }
         return;
      }
   }

   void sendCmdMsgToServer(final String msgToSend) {
      URLConnection urlConn;
      String        sendMsg;

      sendMsg = HttpEncodeDecode.encode(msgToSend);
      try {
         urlConn = (new URL(baseUrl, sendMsg)).openConnection();
         urlConn.setUseCaches(false);
         //send & wait for input stream to flush
         urlConn.getInputStream().close();
      } catch (Exception e) {
         // Failures are only logged; callers such as createNewRoom then keep waiting for a reply.
         System.out.println("@@ Error sending cmd message to server: "+e);
      }
   }

   /**
    * Factory used by connectToChatRoom; isModerated is passed as the last constructor argument,
    * after joinMode.
    */
   CChannelLink createChannelLink(boolean isModerated,
                                  ChatControls chatControls,
                                  int roomPortNum,
                                  ChnlDiscussion chnlDiscussion,
                                  String joinMode) {
      return new CHttpChannelLink(chatControls, roomPortNum, chnlDiscussion,
                                      joinMode, isModerated);
   }
}
