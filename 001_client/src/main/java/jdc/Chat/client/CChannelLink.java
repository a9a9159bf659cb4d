/*
 * Client half of a chat room connection, shared by the transport subclasses. It parses
 * form-feed-separated server messages into calls on the ChnlDiscussion view, and it builds
 * outgoing commands as user name, command word and arguments joined by form feeds. Every send goes
 * through the abstract sendCmdMsgToServer, which each subclass implements over its own transport.
 * The reader threads of both subclasses pass each incoming line to processModeratedMessage first
 * while isModerated is set, and fall back to processUnmoderatedMessage when it returns false; the
 * room-became-moderated and room-became-unmoderated messages flip that flag and so switch the
 * path.
 */
package jdc.Chat.client;

import java.awt.Color;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

abstract class CChannelLink {
   ChnlDiscussion chnlDiscussion;
   ChatControls   chatControls;
   /**
    * True while the room is moderated; it picks the dispatch path for incoming messages and is
    * changed by server messages as well as by the constructor.
    */
   boolean        isModerated;
   /**
    * Set by disconnect before anything else, so a reader thread that hits an I/O error afterwards
    * knows the close was wanted and does not reconnect.
    */
   boolean        disconnectedFromForum;
   /**
    * Reader thread started by the subclass; disconnect(true) stops it directly.
    */
   Thread         thr;

   CChannelLink() {
      isModerated = false;
      disconnectedFromForum = false;
   }

   void processUnmoderatedMessage(final String msg) {
      String      msgType;
      StringTokenizer strToken;

      // The message type is the first form-feed token; a message with no tokens at all makes
      // nextToken throw NoSuchElementException.
      strToken = new StringTokenizer(msg, "\f");
      msgType  = strToken.nextToken();

      if (msgType.equals("SC_ROOM_INFO_MSG")) {
         String  roomName, roomTopic;
         int     roomSize;
         Vector  userInfo;

         // Layout is name, size, topic, then an optional backspace-separated user list, e.g.
         // "SC_ROOM_INFO_MSG\fLobby\f3\fGeneral\falice\bbob" gives room Lobby, size 3, topic
         // General and users alice and bob; a non-numeric size throws NumberFormatException.
         roomName = strToken.nextToken();
         roomSize = Integer.parseInt(strToken.nextToken());
         roomTopic = strToken.nextToken();
         if (strToken.hasMoreTokens()) {
            StringTokenizer strToken2 = new StringTokenizer(strToken.nextToken(),
                                               "\b");
            userInfo = new Vector(strToken2.countTokens());
            while (strToken2.hasMoreTokens())
               userInfo.addElement(strToken2.nextToken());
         } else
            userInfo = new Vector(1);
         chnlDiscussion.showRoomInfo(roomName, roomSize, roomTopic, userInfo);
      } else if (msgType.equals("SC_BROADCAST_CHAT_TXT")) {
         String  dialogType;
         Color   dialogClr;
         int     dialogType_int = 0;

         // Moderator talk keeps black text but is flagged with dialog type 1; question talk is
         // blue, red alert is red, and any other type is black with type 0.
         dialogType = strToken.nextToken();
         dialogClr  = Color.black;
         if (dialogType.equals("MODERATOR_TALK")) {
            dialogType_int = 1;
         } else if (dialogType.equals("QUESTIONS_TALK")) {
            dialogClr = Color.blue;
         } else if (dialogType.equals("RED_ALERT_TALK")) {
            dialogClr = Color.red;
         }
         // The next two tokens are passed in message order because Java evaluates arguments left
         // to right.
         chnlDiscussion.chatBoard.appendChatDialog(strToken.nextToken(), strToken.nextToken(),
                                                   dialogClr, dialogType_int);
      } else if (msgType.equals("SC_PING_MSG")) {
         // Stores the last ping time in whole seconds since the epoch, the millisecond value
         // divided by 1000 and truncated.
         chnlDiscussion.pingedTime = (new Date().getTime())/1000L;
      } else if (msgType.equals("SC_ROOM_BECAME_MODERATED")) {
         // From here on, incoming lines try the moderated handler first.
         isModerated = true;
         chnlDiscussion.roomBecameModerated();
      } else {
         // Unknown types are only logged; nothing else changes.
         System.out.println("@@ Unknown msg received from server: "+msg);
      }
   }

   /**
    * Reached only while isModerated is set. For unhandled types it returns false with no side
    * effects, so the caller can hand the same string to processUnmoderatedMessage, which tokenizes
    * it again from the start.
    */
   boolean processModeratedMessage(String msg) {
      //Process Moderator versions of same messages in unmoderated rooms
      //return true if msgType was appropriate for moderator, false otherwise
      String      msgType;
      StringTokenizer strToken;

      strToken = new StringTokenizer(msg, "\f");
      msgType  = strToken.nextToken();

      if (msgType.equals("SC_MCHANNEL_COMMAND_ERROR")) {
         String  errorMsg;

         errorMsg = strToken.nextToken();
         // Errors from moderated-room commands are only logged.
         System.out.println("@@ Error from moderated room command: "+errorMsg);
      } else if (msgType.equals("SC_QUESTION_TO_MODERATOR_MSG")) {
         String  questionName;
         String  question;
         int     questionID;

         // Layout is asker name, numeric ID, then question text; the same ID later arrives in
         // SC_UPDATE_QUESTION_LIST to remove the entry.
         questionName = strToken.nextToken();
         questionID   = Integer.parseInt(strToken.nextToken());
         question     = strToken.nextToken();
         chnlDiscussion.moderatorView.addItem(questionName, questionID, question);
      } else if (msgType.equals("SC_UPDATE_QUESTION_LIST")) {
         int questionID;
         questionID = Integer.parseInt(strToken.nextToken());
         chnlDiscussion.moderatorView.deleteItem(questionID);
      } else if (msgType.equals("SC_HAVE_BECOME_GUEST")) {
         chnlDiscussion.invitedToBeGuest();
      } else if (msgType.equals("SC_HAVE_UNBECOME_GUEST")) {
         chnlDiscussion.uninvitedToBeGuest();
      } else if (msgType.equals("SC_ROOM_BECAME_UNMODERATED")) {
         // Clearing the flag sends later lines straight to the unmoderated handler.
         isModerated = false;
         chnlDiscussion.roomBecameUnmoderated();
      } else {
         // return now to avoid sending msg to common code in unmoderated part
         return false;
      }
      return true;
   }

   abstract void sendCmdMsgToServer(final String msgToSend);

   /**
    * Every outgoing command follows the pattern user name, command word, arguments, joined by form
    * feeds; e.g. user bob sending hi produces "bob\fCS_USER_CHAT_TXT\fhi".
    */
   void sendChatMsgToServer(final String msgToSend) {
      String finalMsgToSend =
                   chatControls.userName+
                   "\f"+
                   "CS_USER_CHAT_TXT"+
                   "\f"+
                   msgToSend;
      sendCmdMsgToServer(finalMsgToSend);
   }

   void sendPvtMsg(final String receiverName, final String pvtMsg) {
      String finalMsgToSend =
                   chatControls.userName+
                   "\f"+
                   "CS_SEND_PVT_MSG"+
                   "\f"+
                   receiverName+
                   "\f"+
                   pvtMsg;
      sendCmdMsgToServer(finalMsgToSend);
   }

   void getDialogContext() {
      String finalMsgToSend =
                   chatControls.userName+
                   "\f"+
                   "CS_GET_DIALOG_CONTEXT";
      sendCmdMsgToServer(finalMsgToSend);
   }

   void getModeratorContext() {
      String finalMsgToSend =
                   chatControls.userName+
                   "\f"+
                   "CS_GET_MODERATOR_CONTEXT";
      sendCmdMsgToServer(finalMsgToSend);
   }

   boolean isModeratedRoom() {
      return isModerated;
   }

   /**
    * With kill_thr false the server is told to sign off, and its SC_SIGNED_OFF_CHANNEL reply ends
    * the reader loop; with true the reader thread is stopped and the server is not told.
    */
   void disconnect(boolean kill_thr) {
      disconnectedFromForum = true;
      if (!kill_thr) {
         String finalMsgToSend =
                   chatControls.userName+
                   "\f"+
                   "CS_SIGNOFF_THE_CHANNEL";
         sendCmdMsgToServer(finalMsgToSend);
      } else {
         thr.stop();
      }
   }

   void addNewQuestion(String question) {
      String finalMsgToSend =
                       chatControls.userName+
                       "\f"+
                       "CS_ADD_NEW_QUESTION"+
                       "\f"+
                       question;
      sendCmdMsgToServer(finalMsgToSend);
   }

   /**
    * The "(Booth Talk) " prefix is added on the client before sending.
    */
   void sendBoothTalk(String boothTalk) {
      String finalMsgToSend =
                       chatControls.userName+
                       "\f"+
                       "CS_DO_BOOTH_TALK"+
                       "\f"+
                       "(Booth Talk) "+
                       boothTalk;
      sendCmdMsgToServer(finalMsgToSend);
   }

   /**
    * The ID goes out as decimal text through string concatenation.
    */
   void moveQuestionToDiscussion(int questionID) {
      String finalMsgToSend =
                       chatControls.userName+
                       "\f"+
                       "CS_MOVE_QUESTION_TO_DISCUSSION"+
                       "\f"+
                       questionID;
      sendCmdMsgToServer(finalMsgToSend);
   }

   void deleteQuestion(int questionID) {
      String finalMsgToSend =
                       chatControls.userName+
                       "\f"+
                       "CS_DELETE_FULLSET_QUESTION"+
                       "\f"+
                       questionID;
      sendCmdMsgToServer(finalMsgToSend);
   }

   void inviteGuestToBooth(String name) {
      String finalMsgToSend =
                       chatControls.userName+
                       "\f"+
                       "CS_INVITE_GUEST_TO_BOOTH"+
                       "\f"+
                       name;
      sendCmdMsgToServer(finalMsgToSend);
   }

   void uninviteGuestToBooth(String name) {
      String finalMsgToSend =
                       chatControls.userName+
                       "\f"+
                       "CS_UNINVITE_GUEST_TO_BOOTH"+
                       "\f"+
                       name;
      sendCmdMsgToServer(finalMsgToSend);
   }
}
