package jdc.Chat.server;

import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One forum of the forum server stand-in: its members and their roles, its moderated state, the
 * numbered questions waiting for a moderator and the discussion so far. It carries out the
 * commands that reach the forum's own ports.
 */
class Forum {
  static final int MAX_HISTORY = 150;

  String name;
  boolean moderated;
  String created = new Date().toString();
  int sockPort, httpPort;
  Hashtable polled = new Hashtable();   // user name -> Mailbox read by CS_GET_NEXT_MSG

  private Vector members = new Vector();
  private Vector questions = new Vector();
  private Vector history = new Vector();
  private int nextQuestion = 1;

  static class Member {
    String name, role;
    Mailbox box;
  }

  static class Question {
    int number;
    String asker, text;
  }

  Forum(String name, boolean moderated) {
    this.name = name;
    this.moderated = moderated;
  }

  String info() {
    StringBuffer names = new StringBuffer();
    for (int i = 0; i < members.size(); i++) {
      Member m = (Member) members.elementAt(i);
      if (i > 0)
        names.append("\b");
      if (m.role.equals("JOIN_AS_MODERATOR"))
        names.append("(M)  ");
      else if (m.role.equals("JOIN_AS_GUEST"))
        names.append("(G)  ");
      names.append(m.name);
    }
    return "SC_ROOM_INFO_MSG\f" + name + "\f" + members.size() + "\f" + created +
      (members.isEmpty() ? "" : "\f" + names);
  }

  Member member(String name) {
    for (int i = 0; i < members.size(); i++) {
      Member m = (Member) members.elementAt(i);
      if (m.name.equals(name))
        return m;
    }
    return null;
  }

  Member memberWith(Mailbox box) {
    for (int i = 0; i < members.size(); i++) {
      Member m = (Member) members.elementAt(i);
      if (m.box == box)
        return m;
    }
    return null;
  }

  /**
   * Sends msg to every member, or to the moderators alone.
   */
  void sendAll(String msg, boolean moderatorsOnly) {
    for (int i = 0; i < members.size(); i++) {
      Member m = (Member) members.elementAt(i);
      if (!moderatorsOnly || m.role.equals("JOIN_AS_MODERATOR"))
        m.box.send(msg);
    }
  }

  void broadcast(String talkType, String sender, String text) {
    String msg = "SC_BROADCAST_CHAT_TXT\f" + talkType + "\f" + sender + "\f" + text;
    history.addElement(msg);
    if (history.size() > MAX_HISTORY)
      history.removeElementAt(0);
    sendAll(msg, false);
  }

  void join(String user, String role, Mailbox box) {
    Member m = member(user);
    if (m != null)
      members.removeElement(m);
    m = new Member();
    m.name = user;
    m.role = role;
    m.box = box;
    if (box.isHttp())
      polled.put(user, box);
    if (role.equals("JOIN_AS_MODERATOR") && !moderated) {
      moderated = true;
      sendAll("SC_ROOM_BECAME_MODERATED", false);
    }
    members.addElement(m);
    sendAll(info(), false);
  }

  void leave(Member m) {
    members.removeElement(m);
    if (moderated && m.role.equals("JOIN_AS_MODERATOR")) {
      boolean moderatorLeft = false;
      for (int i = 0; i < members.size(); i++)
        if (((Member) members.elementAt(i)).role.equals("JOIN_AS_MODERATOR"))
          moderatorLeft = true;
      if (!moderatorLeft) {
        moderated = false;
        sendAll("SC_ROOM_BECAME_UNMODERATED", false);
      }
    }
    sendAll(info(), false);
  }

  Question question(Member m, String number) {
    for (int i = 0; i < questions.size(); i++) {
      Question q = (Question) questions.elementAt(i);
      if (Integer.toString(q.number).equals(number))
        return q;
    }
    m.box.send("SC_MCHANNEL_COMMAND_ERROR\fNo question number " + number);
    return null;
  }

  void removeQuestion(Question q) {
    questions.removeElement(q);
    sendAll("SC_UPDATE_QUESTION_LIST\f" + q.number, true);
  }

  /**
   * Carries out a command from user that reached one of this forum's ports on the link box.
   */
  void handle(String user, String cmd, StringTokenizer fields, Mailbox box) {
    if (cmd.equals("CS_JOIN_THE_CHANNEL")) {
      join(user, fields.nextToken(), box.isHttp() ? new Mailbox(null) : box);
      return;
    }
    Member m = member(user);
    if (m == null) {
      System.out.println("@@ " + user + " is not a member of forum " + name);
      return;
    }
    if (cmd.equals("CS_GET_DIALOG_CONTEXT")) {
      m.box.send(info());
      for (int i = 0; i < history.size(); i++)
        m.box.send((String) history.elementAt(i));
    } else if (cmd.equals("CS_GET_MODERATOR_CONTEXT")) {
      for (int i = 0; i < questions.size(); i++) {
        Question q = (Question) questions.elementAt(i);
        m.box.send("SC_QUESTION_TO_MODERATOR_MSG\f" + q.asker + "\f" + q.number + "\f" + q.text);
      }
    } else if (cmd.equals("CS_USER_CHAT_TXT")) {
      broadcast(m.role.equals("JOIN_AS_ORDINARY_USER") ? "NORMAL_TALK" : "MODERATOR_TALK",
                user, fields.nextToken());
    } else if (cmd.equals("CS_SEND_PVT_MSG")) {
      Member to = member(fields.nextToken());
      if (to != null)
        to.box.send("SC_BROADCAST_CHAT_TXT\fNORMAL_TALK\f" + user + "\f(Private) " +
                    fields.nextToken());
    } else if (cmd.equals("CS_ADD_NEW_QUESTION")) {
      Question q = new Question();
      q.number = nextQuestion++;
      q.asker = user;
      q.text = fields.nextToken();
      questions.addElement(q);
      sendAll("SC_QUESTION_TO_MODERATOR_MSG\f" + q.asker + "\f" + q.number + "\f" + q.text, true);
    } else if (cmd.equals("CS_MOVE_QUESTION_TO_DISCUSSION")) {
      Question q = question(m, fields.nextToken());
      if (q != null) {
        broadcast("QUESTIONS_TALK", q.asker, q.text);
        removeQuestion(q);
      }
    } else if (cmd.equals("CS_DELETE_FULLSET_QUESTION")) {
      Question q = question(m, fields.nextToken());
      if (q != null)
        removeQuestion(q);
    } else if (cmd.equals("CS_DO_BOOTH_TALK")) {
      broadcast("MODERATOR_TALK", user, fields.nextToken());
    } else if (cmd.equals("CS_INVITE_GUEST_TO_BOOTH") || cmd.equals("CS_UNINVITE_GUEST_TO_BOOTH")) {
      boolean invite = cmd.equals("CS_INVITE_GUEST_TO_BOOTH");
      String guestName = fields.nextToken();
      Member guest = member(guestName);
      if (guest == null || guest.role.equals("JOIN_AS_MODERATOR") ||
          (!invite && !guest.role.equals("JOIN_AS_GUEST"))) {
        m.box.send("SC_MCHANNEL_COMMAND_ERROR\f" + guestName + " cannot be " +
                   (invite ? "invited" : "uninvited"));
        return;
      }
      guest.role = invite ? "JOIN_AS_GUEST" : "JOIN_AS_ORDINARY_USER";
      guest.box.send(invite ? "SC_HAVE_BECOME_GUEST" : "SC_HAVE_UNBECOME_GUEST");
      sendAll(info(), false);
    } else if (cmd.equals("CS_SIGNOFF_THE_CHANNEL")) {
      m.box.send("SC_SIGNED_OFF_CHANNEL");
      leave(m);
    } else {
      System.out.println("@@ Unknown forum command: " + cmd);
    }
  }
}
