/*
 * Stand-in for the forum server that the chat client applet talks to. It speaks the protocol of
 * the client (SCOPE.md, "Forum server protocol"): the forum list on the main ports, each forum
 * on ports of its own, and a SC_PING_MSG to every link every 30 seconds.
 *
 * Usage: ForumServer <administrator password> [serverSockMainPort serverHttpMainPort]
 */
package jdc.Chat.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ForumServer implements Runnable {
  static final long PING_INTERVAL = 30000;

  private String adminPassword;
  private int sockPort, httpPort;
  private Hashtable users = new Hashtable();    // signed-in user name -> Mailbox
  private Vector forums = new Vector();
  private Vector openSockets = new Vector();    // listening and client sockets, closed by stop()
  private boolean stopped = false;

  public static void main(String[] args) throws IOException {
    if (args.length != 1 && args.length != 3) {
      System.out.println("Usage: ForumServer <administrator password> " +
                         "[serverSockMainPort serverHttpMainPort]");
      return;
    }
    new ForumServer(args[0],
                    args.length == 3 ? Integer.parseInt(args[1]) : 21963,
                    args.length == 3 ? Integer.parseInt(args[2]) : 10963).start();
  }

  public ForumServer(String adminPassword, int sockPort, int httpPort) {
    this.adminPassword = adminPassword;
    this.sockPort = sockPort;
    this.httpPort = httpPort;
  }

  public void start() throws IOException {
    listen(sockPort, null);
    new Thread(this).start();
    System.out.println("@@ Forum server listening on port " + sockPort);
  }

  /**
   * Closes every port and link, as when the server goes down.
   */
  public synchronized void stop() {
    stopped = true;
    Object[] all = openSockets.toArray();
    for (int i = 0; i < all.length; i++) {
      try {
        Object s = all[i];
        if (s instanceof ServerSocket)
          ((ServerSocket) s).close();
        else
          ((Socket) s).close();
      } catch (IOException e) {}
    }
  }

  // Pings every signed-in user and every forum member.
  public void run() {
    while (!stopped) {
      try {
        Thread.sleep(PING_INTERVAL);
      } catch (InterruptedException e) {}
      synchronized (this) {
        for (Enumeration e = users.elements(); e.hasMoreElements(); )
          ((Mailbox) e.nextElement()).send("SC_PING_MSG");
        for (int i = 0; i < forums.size(); i++)
          ((Forum) forums.elementAt(i)).sendAll("SC_PING_MSG", false);
      }
    }
  }

  /**
   * Accepts links on port (0 picks a free one) for forum, or for the forum list when forum is
   * null, and returns the port.
   */
  synchronized int listen(int port, final Forum forum) throws IOException {
    final ServerSocket server = new ServerSocket(port);
    openSockets.addElement(server);
    new Thread() {
      public void run() {
        try {
          while (true) {
            final Socket sock = server.accept();
            openSockets.addElement(sock);
            new Thread() {
              public void run() {
                serveSocket(sock, forum);
                openSockets.removeElement(sock);
              }
            }.start();
          }
        } catch (IOException e) {}
      }
    }.start();
    return server.getLocalPort();
  }

  /**
   * A link whose first line is CS_VALIDATE_USER_NAME or CS_JOIN_THE_CHANNEL stays open for the
   * pushes to that user; any other carries commands until the client closes it.
   */
  void serveSocket(Socket sock, Forum forum) {
    Mailbox box = null;
    try {
      DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
      box = new Mailbox(new PrintStream(new BufferedOutputStream(sock.getOutputStream()), true));
      String line;
      while ((line = in.readLine()) != null)
        handle(forum, line, box);
    } catch (IOException e) {}
    try {
      sock.close();
    } catch (IOException e) {}
    linkClosed(forum, box);
  }

  // A user whose link closes is signed out, or leaves the forum.
  synchronized void linkClosed(Forum forum, Mailbox box) {
    if (forum == null) {
      for (Enumeration e = users.keys(); e.hasMoreElements(); ) {
        Object user = e.nextElement();
        if (users.get(user) == box)
          users.remove(user);
      }
    } else {
      Forum.Member m = forum.memberWith(box);
      if (m != null)
        forum.leave(m);
    }
  }

  void send(String user, String msg) {
    Mailbox box = (Mailbox) users.get(user);
    if (box != null)
      box.send(msg);
  }

  String roomList() {
    StringBuffer names = new StringBuffer();
    for (int i = 0; i < forums.size(); i++) {
      Forum f = (Forum) forums.elementAt(i);
      names.append(i > 0 ? "\b" : "").append(f.moderated ? "(M)  " : "").append(f.name);
    }
    return "SC_CHANNEL_LIST_MSG" + (forums.isEmpty() ? "" : "\f" + names);
  }

  Forum forum(String name) {
    for (int i = 0; i < forums.size(); i++) {
      Forum f = (Forum) forums.elementAt(i);
      if (f.name.equals(name))
        return f;
    }
    return null;
  }

  /**
   * Carries out one message "userName\fCS_TYPE[\ffield...]" that came on the link box, for forum
   * or, when forum is null, for the forum list.
   */
  synchronized void handle(Forum forum, String msg, Mailbox box) throws IOException {
    StringTokenizer fields = new StringTokenizer(msg, "\f");
    if (fields.countTokens() < 2) {
      System.out.println("@@ Invalid message: " + msg);
      return;
    }
    String user = fields.nextToken();
    String cmd = fields.nextToken();
    if (forum != null) {
      forum.handle(user, cmd, fields, box);
    } else if (cmd.equals("CS_VALIDATE_USER_NAME")) {
      boolean isAdmin = fields.nextToken().equals("true");
      String pwd = fields.hasMoreTokens() ? fields.nextToken() : "";
      if (users.containsKey(user)) {
        box.send("SC_USER_NAME_INVALID_MSG");
      } else if (isAdmin && !pwd.equals(adminPassword)) {
        box.send("SC_PASSWORD_INVALID_MSG");
      } else {
        box.send("SC_USER_NAME_VALID_MSG");
        users.put(user, box);
      }
    } else if (cmd.equals("CS_GET_ROOMS_LIST")) {
      send(user, roomList());
    } else if (cmd.equals("CS_GET_ROOM_INFO")) {
      Forum f = forum(fields.nextToken());
      if (f != null)
        send(user, f.info());
    } else if (cmd.equals("CS_CREATE_NEW_ROOM")) {
      String name = fields.nextToken();
      if (forum(name) != null) {
        send(user, "SC_ROOM_CREATION_ERROR\fA forum named " + name + " already exists");
        return;
      }
      Forum f = new Forum(name, fields.nextToken().equals("true"));
      f.sockPort = listen(0, f);
      forums.addElement(f);
      send(user, "SC_ROOM_CREATION_SUCCEEDED");
      for (Enumeration e = users.keys(); e.hasMoreElements(); )
        send((String) e.nextElement(), roomList());
    } else if (cmd.equals("CS_GET_EXISTING_ROOM")) {
      Forum f = forum(fields.nextToken());
      if (f == null)
        send(user, "SC_NO_SUCH_ROOM_EXISTS");
      else
        send(user, "SC_EXISTING_ROOM_PORT_NUM\f" + f.sockPort + "\f" + f.moderated);
    } else if (cmd.equals("CS_SEND_WALL")) {
      String text = fields.nextToken();
      for (int i = 0; i < forums.size(); i++)
        ((Forum) forums.elementAt(i)).broadcast("RED_ALERT_TALK", user, text);
    } else if (cmd.equals("CS_DISCONNECT_FROM_CHAT")) {
      send(user, "SC_DISCONNECTED_FROM_CHAT");
      users.remove(user);
    } else {
      System.out.println("@@ Unknown command: " + cmd);
    }
  }
}
