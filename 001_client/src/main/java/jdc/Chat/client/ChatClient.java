/*
 * Applet that gathers a user name (from the UserId parameter or a text field), an optional
 * password and a firewall choice, then creates the ChatControls that connect to the server. init
 * reads the port parameters and builds the form, and start refreshes the name from the parameter.
 * action builds ChatControls on the first connect and shows the existing one on later presses
 * until reactivate clears it. Server and connection failures are shown in an error dialog and
 * leave chatControls null, so the user can try again.
 */
package jdc.Chat.client;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;

public class ChatClient
  extends Applet
{
  /**
   * Longest allowed user name; also the column width of the name and password fields.
   */
  static final int MAX_USERNAME_LENGTH = 16;

  static final String CONNECT_FORUM_TXT = "Connect To Forums";

  private ChatControls chatControls;
  private TextField userNameTxf, passwdTxf;
  private Label userNameL;

  private Checkbox useHttpCb;
  private Button connectBtn;
  private String userName;
  private int serverSockMainPort;
  private int serverHttpMainPort;

  private boolean promptForPasswd = false;

  // Whether to offer the http/firewall option...

  private boolean needHttpPrompt = true;

  public void init() {
    String sock = getParameter("serverSockMainPort");
    String http = getParameter("serverHttpMainPort");

    // Both ports come from parameters only when both are given; if either is missing, both fall
    // back to built-in defaults. A non-numeric value makes parseInt throw NumberFormatException.
    if (sock == null || http == null) {
        serverSockMainPort = 21963;
        serverHttpMainPort = 10963;
    }
    else {
        serverSockMainPort = Integer.parseInt(sock);
        serverHttpMainPort = Integer.parseInt(http);
    }

    setFont(new Font("Helvetica", Font.BOLD, 14));

    userName = getParameter("UserId");

    String prompt = getParameter("promptForPasswd");
    if (prompt != null && prompt.equals("true"))
	promptForPasswd = true;

    // A name given as a parameter is shown as a fixed label, so userNameTxf stays null and action
    // skips reading it.
    if (userName != null)
      userName = cleanupUserName(userName);

    setLayout(new BorderLayout());
    Panel p = new Panel();
    if (promptForPasswd)
	p.add(new Label("       Name: "));
    else
	p.add(new Label("Name: "));
    if (userName != null) {
      p.add(userNameL = new Label(userName));
    } else {
      p.add(userNameTxf = new TextField(MAX_USERNAME_LENGTH));
    }
    add("North", p);

    if (promptForPasswd) {
	p = new Panel();
    	p.add(new Label("Password: "));
    	p.add(passwdTxf = new TextField(MAX_USERNAME_LENGTH));
	passwdTxf.setEchoCharacter('*');
    	add("Center", p);
    }

    p = new Panel();
    p.setLayout(new GridLayout(0,1));

    if (needHttpPrompt) {
	Panel x = new Panel();
	x.setFont(new Font("Helvetica", Font.PLAIN, 12));
	x.add(useHttpCb = new Checkbox("  Behind Firewall (Use HTTP)"));
        p.add(x);
    }

    Panel y = new Panel();
    y.add(connectBtn = new Button(CONNECT_FORUM_TXT));
    p.add(y);

    add("South", p);
  }

  public void start() {
    // Re-reading UserId on each start updates whichever of the label or the text field init
    // created.
    userName = getParameter("UserId");
    if (userName != null) {
      userName = cleanupUserName(userName);
      if (userNameL != null)
        userNameL.setText(userName);
      if (userNameTxf != null)
        userNameTxf.setText(userName);
    }
  }

  public boolean action(Event e, Object arg) {
    String passwd = null;
    Frame f = getParentFrame();

    // Toggling the checkbox also fires an action event; it is ignored here, and its state is read
    // only when connecting.
    if (e.target == useHttpCb) {
      return true;
    } else if (chatControls != null) {
      chatControls.show();
      return true;
    }

    if (userNameTxf != null) {
      userName = userNameTxf.getText();
      if (userName == null || userName.equals("")) {
	System.out.println("@@ Type in a valid user name");
	return true;
      }
      userName = cleanupUserName(userName);
    }
    // The wait cursor is reset to the default on every path below, including the empty-password
    // return and both failure paths.
    f.setCursor(Frame.WAIT_CURSOR);
    try {
      // Use HTTP if necessary... Check if it has an http checkbox or not
      // to see what to do here.

      boolean directConnect;
      // Without the checkbox the client connects directly; with it, ticking the box selects HTTP.
      if (useHttpCb != null)
        directConnect = !useHttpCb.getState();
      else
        directConnect = true;

      if (promptForPasswd) {
	passwd = passwdTxf.getText();
	if (passwd == null || passwd.equals("")) {
	  System.out.println("@@ Type in a valid password");
	  f.setCursor(Frame.DEFAULT_CURSOR);
	  return true;
	}
        // Only this constructor form passes the password; the other form is used when no password
        // prompt was built.
        chatControls = new ChatControls(this, userName, passwd,
					 directConnect, serverSockMainPort, serverHttpMainPort);
      }
      else
        chatControls = new ChatControls(this, userName,
					 directConnect, serverSockMainPort, serverHttpMainPort);
    } catch (ServerErrorException exc) {
      new ErrorDialog(f, "Server Error", true, exc.getMessage(), "OK", null, null);
      f.setCursor(Frame.DEFAULT_CURSOR);
      return true;
    } catch (ServerConnectionErrorException exc) {
      new ErrorDialog(f, "Server Connection Error", true, exc.getMessage(),
                     "OK", null, null);
      f.setCursor(Frame.DEFAULT_CURSOR);
      return true;
    }
    f.setCursor(Frame.DEFAULT_CURSOR);
    return true;
  }

  /**
   * Clearing the reference makes the next button press build a new ChatControls instead of showing
   * the old one.
   */
  void reactivate() {
    chatControls = null;
  }

  Frame getParentFrame() {
    Container c = getParent();
    // Walks up the parent chain until a Frame is reached.
    while (!(c instanceof Frame))
      c = c.getParent();
    return (Frame) c;
  }

  //
  // Remove left and right parens from the user name and cut it to
  // MAX_USERNAME_LENGTH, telling the user if it was changed.
  //

  String cleanupUserName(String userName) {
    boolean showErrorMessage = false;
    StringBuffer tempBuf = new StringBuffer();
    // Parentheses are dropped wherever they appear and the rest is cut to the maximum length; for
    // example, "(bob)" becomes "bob", and a 20-character name keeps its first 16.
    for (int i = 0; i < userName.length(); i++) {
      char c = userName.charAt(i);
      if (c == '(' || c == ')' )
        showErrorMessage = true;
      else
        tempBuf.append(userName.charAt(i));
    }
    String newUserName = tempBuf.toString();
    if (newUserName.length() > MAX_USERNAME_LENGTH) {
      newUserName = newUserName.substring(0, MAX_USERNAME_LENGTH);
      showErrorMessage = true;
    }
    // The notice shows both the original and the cleaned name; a name that needed no change shows
    // no dialog.
    if (showErrorMessage)
      new ErrorDialog(getParentFrame(), "Login Name Message", false,
                     "Login name " + userName + " changed to " + newUserName,
                     "OK", null, null);
    return newUserName;
  }
}
