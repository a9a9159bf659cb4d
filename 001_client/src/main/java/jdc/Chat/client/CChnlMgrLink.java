/*
 * Client link to the chat's channel manager. It builds form-feed-separated commands for listing
 * rooms, room info, wall messages, creating rooms and joining rooms, and it handles the manager's
 * replies in processChatManagerMessage, which the subclass reader thread calls. Creating and
 * joining are blocking request/reply calls: the caller sends a command and then waits on this
 * object's monitor until the reader thread, entering the same monitor, records the reply in the
 * ack, error and port fields and calls notify. The subclass supplies the transport through
 * sendCmdMsgToServer and builds the room link in createChannelLink.
 */
package jdc.Chat.client;

import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

abstract class CChnlMgrLink {
   protected ChatControls   chatControls;
   /**
    * Set before signing off so the reader thread can tell an intended close from a connection
    * failure.
    */
   protected boolean        disconnectedFromChat = false;
   protected Thread         thr;

   /**
    * Reply state for createNewRoom: written by processChatManagerMessage under the monitor and
    * read once the wait loop ends.
    */
   private   boolean  roomCreationAck = false;
   private   String        roomCreationErrorStr;
   private   boolean  errorCreatingRoom = false;

   /**
    * Reply state for connectToChatRoom, filled from the SC_EXISTING_ROOM_PORT_NUM reply: the port
    * the room listens on and whether it is moderated.
    */
   private   boolean  roomConnectionAck = false;
   private   int           roomPortNum;
   private   boolean  errorConnectingRoom = false;
   private   boolean   isModerated;

   void getRoomNames() {
      String finalMsgToSend =
                   chatControls.userName+
                   "\f"+
                   "CS_GET_ROOMS_LIST";
      sendCmdMsgToServer(finalMsgToSend);
   }

   void getRoomInfo(String roomName) {
      String finalMsgToSend =
                   chatControls.userName+
                   "\f"+
                   "CS_GET_ROOM_INFO"+
                   "\f"+
                   roomName;
      sendCmdMsgToServer(finalMsgToSend);
   }

   /**
    * The "(WALL) " prefix is added on the client.
    */
   void sendWall(String wallMsg) {
      String finalMsgToSend =
                   chatControls.userName+
                   "\f"+
                   "CS_SEND_WALL"+
                   "\f"+
                   "(WALL) "+
                   wallMsg;
      sendCmdMsgToServer(finalMsgToSend);
   }

   abstract void sendCmdMsgToServer(final String msgToSend);

   synchronized void createNewRoom(String roomName,
                                   boolean moderatedRoom,
                                   String moderatorPwd) throws ServerErrorException {
      String finalMsgToSend;
      // The ack is cleared before the command goes out so an earlier reply cannot end this wait;
      // the reply handler needs this monitor, which the method holds until wait releases it.
      roomCreationAck = false;
      finalMsgToSend =
                   chatControls.userName+
                   "\f"+
                   "CS_CREATE_NEW_ROOM"+
                   "\f"+
                   roomName+
                   "\f"+
                   (moderatedRoom ? "true" : "false")+
                   "\f"+
                   moderatorPwd;
      // The moderated flag travels as the literal text true or false, followed by the moderator
      // password.
      sendCmdMsgToServer(finalMsgToSend);
      try {
         // The flag is checked in a loop to tolerate spurious wakeups; an interrupt leaves the
         // loop and falls through to the error check.
         while (!roomCreationAck)
            wait();
      } catch (InterruptedException e) {}
      // The error text comes from the server's SC_ROOM_CREATION_ERROR message.
      if (errorCreatingRoom) {
         throw new ServerErrorException(roomCreationErrorStr);
      }
   }

   synchronized CChannelLink connectToChatRoom(String roomName,
                                               ChnlDiscussion chnlDiscussion,
                                               String joinMode)
                                                 throws ServerErrorException {
      roomConnectionAck = false;
      String finalMsgToSend =
                   chatControls.userName+
                   "\f"+
                   "CS_GET_EXISTING_ROOM"+
                   "\f"+
                   roomName;
      sendCmdMsgToServer(finalMsgToSend);
      try {
         while (!roomConnectionAck)
            wait();
      } catch (InterruptedException e) {}
      // This flag is set by the SC_NO_SUCH_ROOM_EXISTS reply.
      if (errorConnectingRoom) {
         throw new ServerErrorException("Error connecting to room "+
                                        roomName+": No such room");
      }
      // Joining as moderator forces the moderated path whatever the server reported.
      if (joinMode.equals("JOIN_AS_MODERATOR"))
         isModerated = true;
      // The subclass picks the transport for the room link; the port is the one just received.
      return createChannelLink(isModerated, chatControls,
                                              roomPortNum, chnlDiscussion,
                                                  joinMode);
   }

   abstract CChannelLink createChannelLink(boolean isModerated,
                                           ChatControls chatControls,
                                           int roomPortNum,
                                           ChnlDiscussion chnlDiscussion,
                                           String joinMode) throws ServerErrorException;

   /**
    * Runs on the reader thread and holds the same monitor as createNewRoom and connectToChatRoom,
    * so the reply fields change only when neither is between sending and waiting; notify then
    * wakes the waiting caller.
    */
   synchronized void processChatManagerMessage(String msg) {
      String      msgType;
      StringTokenizer strToken;

      strToken = new StringTokenizer(msg, "\f");
      msgType  = strToken.nextToken();

      if (msgType.equals("SC_ROOM_CREATION_ERROR")) {
         roomCreationAck = true;
         errorCreatingRoom = true;
         roomCreationErrorStr = strToken.nextToken();
         notify();
      } else if (msgType.equals("SC_ROOM_CREATION_SUCCEEDED")) {
         roomCreationAck = true;
         errorCreatingRoom = false;
         notify();
      } else if (msgType.equals("SC_NO_SUCH_ROOM_EXISTS")) {
         roomConnectionAck = true;
         errorConnectingRoom = true;
         notify();
      } else if (msgType.equals("SC_EXISTING_ROOM_PORT_NUM")) {
         roomConnectionAck = true;
         errorConnectingRoom = false;
         // Layout is port, then true or false, e.g. "SC_EXISTING_ROOM_PORT_NUM\f5001\ftrue" gives
         // port 5001 and a moderated room; any text other than true means unmoderated.
         roomPortNum = Integer.parseInt(strToken.nextToken());
         if (strToken.nextToken().equals("true"))
            isModerated = true;
         else
            isModerated = false;
         notify();
      } else if (msgType.equals("SC_CHANNEL_LIST_MSG")) {
         Vector roomNames;

         // Room names come as one backspace-separated token; if the token is absent the room list
         // is handed an empty Vector.
         if (strToken.hasMoreTokens()) {
            StringTokenizer strToken2 = new StringTokenizer(strToken.nextToken(),
                                                            "\b");
            roomNames = new Vector(strToken2.countTokens());
            while (strToken2.hasMoreTokens()) {
               roomNames.addElement(strToken2.nextToken());
            }
         } else
            roomNames = new Vector(1);
         chatControls.chatRmList.updateRooms(roomNames);

      } else if (msgType.equals("SC_ROOM_INFO_MSG")) {
         String  roomName, roomTopic;
         int     roomSize;
         Vector  userInfo;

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
         chatControls.userList.showRoomInfo(roomName, roomSize, roomTopic, userInfo);
      } else if (msgType.equals("SC_PING_MSG")) {
         // Last ping time in whole seconds since the epoch.
         chatControls.pingedTime = ((new Date()).getTime())/1000L;
      } else {
         System.out.println("@@ Unknown server msg recvd: "+msg);
      }
   }

   void disconnectFromChat(boolean kill_thr) {
      // Set first so the reader does not treat the coming close as a failure. With kill_thr false
      // the sign-off is sent and the server's SC_DISCONNECTED_FROM_CHAT reply ends the reader;
      // with true the reader thread is stopped and the server is not told.
      disconnectedFromChat = true;
      if (!kill_thr) {
         //procedurally signoff from the ChannelManager
         String finalMsgToSend =
                   chatControls.userName+
                   "\f"+
                   "CS_DISCONNECT_FROM_CHAT";
         sendCmdMsgToServer(finalMsgToSend);
      } else {
         thr.stop();
      }
   }

}
