/*
 * Channel link over plain sockets. The constructor opens one long-lived socket to the room's port
 * on the applet's code-base host, sends the join command on it, and starts a thread that reads
 * server lines from it. Each later command is sent on a new short-lived socket to the same port,
 * closed right after one line. Incoming lines are dispatched as in the HTTP variant until
 * SC_SIGNED_OFF_CHANNEL, end of stream or an I/O error, and this link does not reconnect.
 */
package jdc.Chat.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;

import jdc.Chat.common.Protocol;

final class CSockChannelLink extends CChannelLink implements Runnable {
   private Socket           sock;
   private DataInputStream  inpDS;
   private PrintStream      outPS;
   private int              roomPortNum;

   CSockChannelLink(ChatControls chatControls,
                    int roomPortNum,
                    ChnlDiscussion chnlDiscussion,
                    String joinMode,
                    boolean isMod) throws ServerErrorException {
      String finalMsgToSend;

      //init vars
      this.chatControls = chatControls;
      this.chnlDiscussion    = chnlDiscussion;
      this.isModerated  = isMod;
      this.roomPortNum = roomPortNum;

      //register directly with the newly created room
      try {
         sock = new Socket(chatControls.applet.getCodeBase().getHost(),
                                                  roomPortNum);
         inpDS = new DataInputStream(
                 new BufferedInputStream(sock.getInputStream()));
         // Auto-flush is on, so each println is pushed through the buffer at once.
         outPS = new PrintStream(
                 new BufferedOutputStream(sock.getOutputStream()), true);
         finalMsgToSend =
                      chatControls.userName+
                      "\f"+
                      "CS_JOIN_THE_CHANNEL"+
                      "\f"+
                      joinMode;
         outPS.println(finalMsgToSend);
      } catch (Exception e) {
         // Any failure closes a partly opened socket and is raised as ServerErrorException; no
         // reader thread is started.
         System.out.println("@@ Failed to establish connections for room");
         try {
            if (sock != null) sock.close();
         } catch (IOException ex) {}
         throw new ServerErrorException("Failed to establish connections for room");
      }

      thr = new Thread(this);
      thr.start();
   }

   public void run() {
      String      inpRdStr;

      try {
         // readLine returns null when the server closes the stream, which also ends the loop.
         while ((inpRdStr = inpDS.readLine()) != null) {
         if (!Protocol.s_validateSCMessage(inpRdStr)) {
            System.out.println("@@ Invalid msg in CSockChannelLink: "+inpRdStr);
            continue;
         }
         if (inpRdStr.equals("SC_SIGNED_OFF_CHANNEL")) {
            inpDS.close();
            outPS.close();
            sock.close();
            break;
         }
         // Same order as the HTTP link: the moderated handler first, then the unmoderated one for
         // types it leaves.
         if (isModerated) {
            if (!processModeratedMessage(inpRdStr)) {
               processUnmoderatedMessage(inpRdStr);
            }
         } else {
            processUnmoderatedMessage(inpRdStr);
         }
         }
      } catch (IOException e) {
         System.out.println("@@ Error reading from room in CSockChannelLink");
      }
      try {
         // Closes the socket whichever way the loop ended.
         sock.close();
      } catch (IOException e) {}
   }

   void sendCmdMsgToServer(final String msgToSend) {
      // These locals hide the fields, so commands never touch the listening connection; each
      // command costs one connect, one line and a close.
      Socket       sock;
      PrintStream  outPS;
      try {
         sock = new Socket(chatControls.applet.getCodeBase().getHost(),
                               roomPortNum);
         outPS = new PrintStream(
                         new BufferedOutputStream(sock.getOutputStream()),
                                                  true);
         outPS.println(msgToSend);
         outPS.close();
         sock.close();
      } catch (IOException e) {
         // Send failures are only logged.
         System.out.println("@@ Error sending CMD msg to server...");
      }
   }
}
