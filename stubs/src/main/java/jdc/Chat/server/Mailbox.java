package jdc.Chat.server;

import java.io.PrintStream;
import java.util.Vector;

/**
 * Where the forum server stand-in puts the messages for one link of a user: written at once to
 * an open socket, or queued for the next HTTP request.
 */
class Mailbox {
  private PrintStream out;
  private Vector queue = new Vector();

  Mailbox(PrintStream out) {
    this.out = out;
  }

  boolean isHttp() {
    return out == null;
  }

  synchronized void send(String msg) {
    if (out != null) {
      out.println(msg);
    } else {
      queue.addElement(msg);
      notifyAll();
    }
  }

  /**
   * Waits up to ms milliseconds for a queued message, then takes all queued ones, one a line.
   */
  synchronized String take(long ms) {
    if (queue.isEmpty() && ms > 0) {
      try {
        wait(ms);
      } catch (InterruptedException e) {}
    }
    StringBuffer lines = new StringBuffer();
    for (int i = 0; i < queue.size(); i++)
      lines.append((String) queue.elementAt(i)).append("\n");
    queue.removeAllElements();
    return lines.toString();
  }
}
