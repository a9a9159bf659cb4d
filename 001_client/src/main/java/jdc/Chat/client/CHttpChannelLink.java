/*
 * Channel link that talks to a room over HTTP. Each command is a separate GET whose path is the
 * encoded message, and a background thread long-polls the room with CS_GET_NEXT_MSG requests. The
 * constructor points the base URL at the applet's code-base host on the room's port, sends the
 * join command and then starts the polling thread. Each reply line that passes protocol validation
 * goes through the inherited moderated and unmoderated handlers until the server sends
 * SC_SIGNED_OFF_CHANNEL.
 */
package jdc.Chat.client;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import jdc.Chat.common.HttpEncodeDecode;
import jdc.Chat.common.Protocol;

class CHttpChannelLink extends CChannelLink implements Runnable {
   private URL baseUrl;

   CHttpChannelLink(ChatControls chatControls,
                    int          roomPortNum,
                    ChnlDiscussion chnlDiscussion,
                    String       joinMode,
                    boolean      isMod) {
      String finalMsgToSend;

      //init vars
      this.chatControls = chatControls;
      this.chnlDiscussion    = chnlDiscussion;
      this.isModerated  = isMod;

      try {
         // If the URL cannot be formed, the constructor returns without joining or starting the
         // reader, and baseUrl stays null.
         baseUrl = new URL("http://"+chatControls.applet.getCodeBase().getHost()+":"+roomPortNum+"/");
      } catch (MalformedURLException e) {
         System.out.println("@@ Error forming base URL for room");
         return;
      }

      //register with the server
      finalMsgToSend =
                   chatControls.userName+
                   "\f"+
                   "CS_JOIN_THE_CHANNEL"+
                   "\f"+
                   joinMode;
      sendCmdMsgToServer(finalMsgToSend);
      thr = new Thread(this);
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

      // Encoded once and reused for every poll, since the request never changes.
      wait4NextMsg_str = HttpEncodeDecode.encode(wait4NextMsg_str);

      try {
         // Each pass is one request; a response may carry several lines, and when it ends the loop
         // issues the next poll.
         while (true) {
            // Send the CS_GET_NEXT_MSG request message asynchronously.
            urlConn = (new URL(baseUrl, wait4NextMsg_str)).openConnection();
            // Caching is off so every poll actually reaches the server instead of getting a stored
            // response.
            urlConn.setUseCaches(false);
            inpDS = new DataInputStream(new BufferedInputStream(urlConn.getInputStream()));

            while ((inpRdStr = inpDS.readLine()) != null) {
               if (!Protocol.s_validateSCMessage(inpRdStr)) {
                  System.out.println("@@ Invalid msg in CHttpChannelLink: "+inpRdStr);
                  continue;
               }
               // The sign-off must match the whole line; it ends the thread without another poll.
               if (inpRdStr.equals("SC_SIGNED_OFF_CHANNEL")) {
                  inpDS.close();
                  return;
               }
               // isModerated is read for each message, so a moderation change applies from the
               // next line.
               if (isModerated) {
                  // try the Moderator-specific messages..
                  if (!processModeratedMessage(inpRdStr))
                     processUnmoderatedMessage(inpRdStr);
               } else {
                  processUnmoderatedMessage(inpRdStr);
               }
            }
            inpDS.close();
         }
      } catch (IOException e) {
         try {
            if (inpDS != null) inpDS.close();
         } catch (IOException ex) {}
         // On an I/O failure, unless disconnect has set the flag, a new thread takes over polling
         // and this one ends; thr is reassigned so that disconnect(true) stops the new thread.
         if (!disconnectedFromForum) {
            System.out.println("@@ Error communicating with Forum: "+
                               chnlDiscussion.roomName+":<< "+
                               e.getMessage()+
                               " >>. Reconnecting...");
            (thr = new Thread(this)).start();
         }
         return;
      }
   }

   void sendCmdMsgToServer(final String msgToSend) {
      URLConnection urlConn;
      String        sendMsg;

      // Failures are logged and not reported to the caller.
      sendMsg = HttpEncodeDecode.encode(msgToSend);
      try {
         urlConn = (new URL(baseUrl, sendMsg)).openConnection();
         urlConn.setUseCaches(false);
         //send & wait for input stream to flush
         urlConn.getInputStream().close();
      } catch (Exception e) {
         System.out.println("@@ Error sending cmd message to server: "+e);
      }
   }
}
