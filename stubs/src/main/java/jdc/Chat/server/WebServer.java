/*
 * Stand-in for the web server of the host the chat client applet comes from. It answers the
 * user-details CGI /cgi-bin/chatUserId.cgi from the users data file users.txt, and serves other
 * paths from the document root docroot/ (both among this stand-in's resources). ForumServer
 * starts it on port 80, the port the client asks of its code base host.
 */
package jdc.Chat.server;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.StringTokenizer;

public class WebServer {
  private ServerSocket server;

  public WebServer(int port) throws IOException {
    server = new ServerSocket(port);
  }

  public void start() {
    new Thread() {
      public void run() {
        try {
          while (true) {
            final Socket sock = server.accept();
            new Thread() {
              public void run() {
                serve(sock);
              }
            }.start();
          }
        } catch (IOException e) {}
      }
    }.start();
    System.out.println("@@ Web server listening on port " + server.getLocalPort());
  }

  public void stop() throws IOException {
    server.close();
  }

  void serve(Socket sock) {
    try {
      DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
      StringTokenizer request = new StringTokenizer(in.readLine(), " ");
      String method = request.nextToken();
      String path = request.nextToken();
      int length = 0;
      String header;
      while ((header = in.readLine()) != null && header.length() > 0) {
        if (header.toLowerCase().startsWith("content-length:"))
          length = Integer.parseInt(header.substring(15).trim());
      }
      OutputStream out = sock.getOutputStream();
      if (method.equals("POST") && path.equals("/cgi-bin/chatUserId.cgi")) {
        byte[] body = new byte[length];
        in.readFully(body);
        String form = new String(body, "UTF-8").trim();
        String id = form.startsWith("name=") ? URLDecoder.decode(form.substring(5), "UTF-8") : "";
        reply(out, "200 OK", "text/plain", (details(id) + "\n").getBytes("UTF-8"));
      } else {
        InputStream file = WebServer.class.getResourceAsStream("/docroot" + path);
        if (file == null) {
          reply(out, "404 Not Found", "text/plain", "Not found\n".getBytes());
        } else {
          reply(out, "200 OK", URLConnection.guessContentTypeFromName(path), file.readAllBytes());
          file.close();
        }
      }
    } catch (Exception e) {
      System.out.println("@@ Bad web request: " + e);
    }
    try {
      sock.close();
    } catch (IOException e) {}
  }

  void reply(OutputStream out, String status, String type, byte[] body) throws IOException {
    PrintStream ps = new PrintStream(out);
    ps.print("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " +
             body.length + "\r\n\r\n");
    ps.write(body);
    ps.flush();
  }

  /**
   * The details line of the user id, from users.txt (id, full name, company, email, misc, home
   * and picture path, tab-separated), or "" for an unknown id.
   */
  String details(String id) throws IOException {
    BufferedReader users = new BufferedReader(new InputStreamReader(
      WebServer.class.getResourceAsStream("/users.txt"), "UTF-8"));
    String[] keys = {"name", "fullname", "company", "email", "misc", "home", "piccy"};
    String line;
    while ((line = users.readLine()) != null) {
      String[] fields = line.split("\t");
      if (fields.length == keys.length && fields[0].equals(id)) {
        StringBuffer details = new StringBuffer();
        for (int i = 0; i < keys.length; i++)
          details.append(i > 0 ? "=" : "").append(keys[i]).append("&").append(fields[i]);
        users.close();
        return details.toString();
      }
    }
    users.close();
    return "";
  }
}
