/*
 * Stand-in for the forum server that the chat client applet talks to. It speaks the protocol of
 * the client (SCOPE.md, "Forum server protocol") over sockets and over HTTP: the forum list on
 * the main ports, each forum on ports of its own, and a SC_PING_MSG to every link every 30
 * seconds. main also starts the applet's web server stand-in, on port 80 unless told otherwise.
 *
 * Usage: ForumServer <administrator password> [serverSockMainPort serverHttpMainPort [webPort]]
 */
package jdc.Chat.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ForumServer implements Runnable {
  static final long PING_INTERVAL = 30000;

  private String adminPassword;
  private int sockPort, httpPort;
  private Hashtable users = new Hashtable();    // signed-in user name -> Mailbox
  private Hashtable polled = new Hashtable();   // user name -> Mailbox read by CS_GET_NEXT_MSG
  private Vector forums = new Vector();
  private Vector openSockets = new Vector();    // listening and client sockets, closed by stop()
  private boolean stopped = false;

  public static void main(String[] args) throws IOException {
    if (args.length < 1 || args.length == 2 || args.length > 4) {
      System.out.println("Usage: ForumServer <administrator password> " +
                         "[serverSockMainPort serverHttpMainPort [webPort]]");
      return;
    }
    new WebServer(args.length == 4 ? Integer.parseInt(args[3]) : 80).start();
    new ForumServer(args[0],
                    args.length >= 3 ? Integer.parseInt(args[1]) : 21963,
                    args.length >= 3 ? Integer.parseInt(args[2]) : 10963).start();
  }

  public ForumServer(String adminPassword, int sockPort, int httpPort) {
    this.adminPassword = adminPassword;
    this.sockPort = sockPort;
    this.httpPort = httpPort;
  }

  public void start() throws IOException {
    listen(sockPort, null, false);
    listen(httpPort, null, true);
    new Thread(this).start();
    System.out.println("@@ Forum server listening on ports " + sockPort + " and " + httpPort);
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
   * Accepts socket or HTTP links on port (0 picks a free one) for forum, or for the forum list
   * when forum is null, and returns the port.
   */
  synchronized int listen(int port, final Forum forum, final boolean http) throws IOException {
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
                if (http)
                  serveHttp(sock, forum);
                else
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

  /**
   * Answers one GET whose path is an encoded message. CS_GET_NEXT_MSG is held until the user
   * has queued messages, at most one ping interval; CS_VALIDATE_USER_NAME is answered in the
   * body.
   */
  void serveHttp(Socket sock, Forum forum) {
    try {
      DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
      StringTokenizer request = new StringTokenizer(in.readLine(), " ");
      String header;
      while ((header = in.readLine()) != null && header.length() > 0)
        ;
      request.nextToken();
      String msg = URLDecoder.decode(request.nextToken().substring(1), "UTF-8");
      Mailbox reply = new Mailbox(null);
      String body;
      if (msg.endsWith("\fCS_GET_NEXT_MSG")) {
        String user = msg.substring(0, msg.indexOf('\f'));
        Mailbox box;
        synchronized (this) {
          box = (Mailbox) (forum == null ? polled : forum.polled).get(user);
        }
        body = (box == null ? reply : box).take(PING_INTERVAL);
      } else {
        handle(forum, msg, reply);
        body = reply.take(0);
      }
      PrintStream out = new PrintStream(sock.getOutputStream());
      out.print("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " +
                body.getBytes().length + "\r\n\r\n" + body);
      out.flush();
    } catch (Exception e) {
      System.out.println("@@ Bad HTTP request: " + e);
    }
    try {
      sock.close();
    } catch (IOException e) {}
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
      boolean moderated = forum.moderated;
      if (m != null)
        forum.leave(m);
      if (forum.moderated != moderated)
        sendRoomList();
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

  // Every signed-in user gets the forum list again when a forum is made or its moderation changes.
  void sendRoomList() {
    for (Enumeration e = users.keys(); e.hasMoreElements(); )
      send((String) e.nextElement(), roomList());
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
      boolean moderated = forum.moderated;
      forum.handle(user, cmd, fields, box);
      if (forum.moderated != moderated)
        sendRoomList();
    } else if (cmd.equals("CS_VALIDATE_USER_NAME")) {
      boolean isAdmin = fields.nextToken().equals("true");
      String pwd = fields.hasMoreTokens() ? fields.nextToken() : "";
      if (users.containsKey(user)) {
        box.send("SC_USER_NAME_INVALID_MSG");
      } else if (isAdmin && !pwd.equals(adminPassword)) {
        box.send("SC_PASSWORD_INVALID_MSG");
      } else {
        box.send("SC_USER_NAME_VALID_MSG");
        if (box.isHttp()) {
          box = new Mailbox(null);
          polled.put(user, box);
        }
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
      f.sockPort = listen(0, f, false);
      f.httpPort = listen(0, f, true);
      forums.addElement(f);
      send(user, "SC_ROOM_CREATION_SUCCEEDED");
      sendRoomList();
    } else if (cmd.equals("CS_GET_EXISTING_ROOM")) {
      Forum f = forum(fields.nextToken());
      Mailbox userBox = (Mailbox) users.get(user);
      if (f == null)
        send(user, "SC_NO_SUCH_ROOM_EXISTS");
      else
        send(user, "SC_EXISTING_ROOM_PORT_NUM\f" +
             (userBox != null && userBox.isHttp() ? f.httpPort : f.sockPort) + "\f" + f.moderated);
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
