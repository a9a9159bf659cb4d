package jdc.Chat.common;

/**
 * The message types a forum server sends to the client.
 */
public class Protocol {

  static final String[] SC_MESSAGE_TYPES = {
    "SC_USER_NAME_VALID_MSG", "SC_USER_NAME_INVALID_MSG", "SC_PASSWORD_INVALID_MSG",
    "SC_CHANNEL_LIST_MSG", "SC_ROOM_INFO_MSG", "SC_ROOM_CREATION_ERROR",
    "SC_ROOM_CREATION_SUCCEEDED", "SC_EXISTING_ROOM_PORT_NUM", "SC_NO_SUCH_ROOM_EXISTS",
    "SC_DISCONNECTED_FROM_CHAT", "SC_PING_MSG", "SC_BROADCAST_CHAT_TXT",
    "SC_ROOM_BECAME_MODERATED", "SC_ROOM_BECAME_UNMODERATED", "SC_MCHANNEL_COMMAND_ERROR",
    "SC_QUESTION_TO_MODERATOR_MSG", "SC_UPDATE_QUESTION_LIST", "SC_HAVE_BECOME_GUEST",
    "SC_HAVE_UNBECOME_GUEST", "SC_SIGNED_OFF_CHANNEL"
  };

  /**
   * True when the first form-feed field of msg is a server-to-client message type.
   */
  public static boolean s_validateSCMessage(String msg) {
    int end = msg.indexOf('\f');
    String msgType = (end < 0) ? msg : msg.substring(0, end);
    for (int i = 0; i < SC_MESSAGE_TYPES.length; i++) {
      if (SC_MESSAGE_TYPES[i].equals(msgType))
        return true;
    }
    return false;
  }
}
