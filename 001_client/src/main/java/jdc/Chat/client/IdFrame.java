/*
 * Opens an ID card window for one user. getDetails posts the URL-encoded user name to a CGI script
 * on the applet's code-base host and reads one reply line; parsedetails splits that line into the
 * string fields and starts loading a picture; the constructor then lays the fields out as caption
 * and value pairs beside the picture. A reply that is null or does not start with "name" produces
 * an error dialog over the applet's parent frame instead. handleEvent hides the card when
 * iconified and disposes it on a window close or a Close button press.
 */
package jdc.Chat.client;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.StringTokenizer;

public class IdFrame extends  Frame {
  Panel detailPanel;
  Panel infoPanel;
  Image pic;
  piccanvas pc;
  String personname;
  String email;
  String company;
  String fullname;
  String misc;
  String home;

  /**
   * getDetails runs on the calling thread, so the card appears only after the server has replied
   * or the request has failed.
   */
  IdFrame(String userID, ChatClient applet) {
    super("ID card");
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();

    detailPanel = new Panel();

    infoPanel = new Panel();
    infoPanel.setBackground(Color.white);
    /* fetch the user's details from the server */
    String allDetails = getDetails(userID, applet.getCodeBase().getHost());

    // A reply must begin with the name entry to count as found; anything else, or no reply, leads
    // to the error dialog instead of the card.
    if (allDetails != null && allDetails.startsWith("name")) {
      parsedetails(allDetails, applet);

      detailPanel.add(pc=new piccanvas(pic));

      infoPanel.setLayout(gridbag);
      // Each caption gets gridwidth 1 and each value REMAINDER, which ends the row, giving two
      // columns; because c is reused, gridwidth must be reset before every label.
      c.gridwidth = 1;
      c.weightx = 1.0;
      c.anchor = GridBagConstraints.WEST;

      Label l = new Label("User id:");
      gridbag.setConstraints(l,c);
      infoPanel.add(l);

      l = new Label(personname);
      c.gridwidth = GridBagConstraints.REMAINDER;
      gridbag.setConstraints(l,c);
      infoPanel.add(l);

      l = new Label("Name:");
      c.gridwidth = 1;
      gridbag.setConstraints(l,c);
      infoPanel.add(l);

      l = new Label(fullname);
      c.gridwidth = GridBagConstraints.REMAINDER;
      gridbag.setConstraints(l,c);
      infoPanel.add(l);

      l = new Label("Company:");
      c.gridwidth = 1;
      gridbag.setConstraints(l,c);
      infoPanel.add(l);

      l = new Label(company);
      c.gridwidth = GridBagConstraints.REMAINDER;
      gridbag.setConstraints(l,c);
      infoPanel.add(l);

      l = new Label("Email:");
      c.gridwidth = 1;
      gridbag.setConstraints(l,c);
      infoPanel.add(l);

      l = new Label(email);
      c.gridwidth = GridBagConstraints.REMAINDER;
      gridbag.setConstraints(l,c);
      infoPanel.add(l);

      l = new Label("Miscellaneous:");
      c.gridwidth = 1;
      gridbag.setConstraints(l, c);
      infoPanel.add(l);

      l = new Label(misc);
      c.gridwidth = GridBagConstraints.REMAINDER;
      gridbag.setConstraints(l, c);
      infoPanel.add(l);

      l = new Label("Home:");
      c.gridwidth = 1;
      gridbag.setConstraints(l, c);
      infoPanel.add(l);

      l = new Label(home);
      c.gridwidth = GridBagConstraints.REMAINDER;
      gridbag.setConstraints(l, c);
      infoPanel.add(l);

      setLayout(new BorderLayout());
      add("West", detailPanel);
      add("Center", infoPanel);  

      Panel buttonPanel = new Panel();
      buttonPanel.add(new Button("Close"));
      add("South", buttonPanel);

      pack();
      show();
    } else {
      new ErrorDialog(applet.getParentFrame(),
		      "User Detail Error",
		      false,
		      "Could not locate details for user " + userID,
		      "OK",
		      null,
		      null);
      dispose();
    }
  }

  /**
   * The reply is split at '=' into entries and the text before the first '&' of each entry is its
   * key. Each substring offset is the key's length plus one, skipping the key and its '&':
   * "name&user1=misc&text" gives personname "user1" and misc "text". An '&' inside a value is
   * kept; unknown keys are ignored. The piccy value is appended directly after the host to form
   * the picture URL, and getImage starts the load without waiting for it.
   */
  public void parsedetails(String m, Applet applet) {
    // Details arrive as key&value entries separated by '='
    String name = null;
    StringTokenizer endtoken = new StringTokenizer(m, "=");
    while (endtoken.hasMoreTokens()) {
      String token = endtoken.nextToken();
      int endindex = token.length();
      StringTokenizer entryTok = new StringTokenizer(token, "&");

      if (entryTok.hasMoreTokens()) {
	String currtok = entryTok.nextToken();

	if (("name").equals(currtok)) {
	  name = token.substring(5, endindex);
	  personname = name;
	} else if (("company").equals(currtok)) {
	  name = token.substring(8, endindex);
	  company = name;
	} else if (("email").equals(currtok)) {
	  name = token.substring(6, endindex);
	  email = name;
	} else if (("home").equals(currtok)) {
	  name = token.substring(5, endindex);
	  home = name;
	} else if (("fullname").equals(currtok)) {
	  name = token.substring(9, endindex);
	  fullname = name;
	} else if (("misc").equals(currtok)) {
	  name = token.substring(5, endindex);
	  misc = name;
	} else if (("piccy").equals(currtok)) {
	  name = token.substring(6, endindex);
	  try {
	    URL location2 = new URL("http://" + applet.getCodeBase().getHost() + name);
	    pic = applet.getImage(location2);
	  } catch (MalformedURLException e) {
	    System.err.println("MalformedURL" + e);
	  }
	}
      }
    }
  }

  /**
   * Returns the first reply line, which is null if the reply is empty; a malformed URL or any I/O
   * error is logged and gives null.
   */
  public String getDetails(String user, String server) {
    String val = "";
    try {
      String encodedUser = URLEncoder.encode(user);
      URL location = new URL("http://" + server + "/cgi-bin/chatUserId.cgi");
      URLConnection urlConn = location.openConnection();
      // Enabling output makes the HTTP request a POST whose body is the name line written below.
      urlConn.setDoOutput(true);
      PrintStream outPS = new PrintStream(urlConn.getOutputStream());

      outPS.println("name=" + encodedUser);
      // The request body is closed before the reply is read, which completes the request.
      outPS.close();

      DataInputStream in = new DataInputStream(urlConn.getInputStream());

      try {
        val = in.readLine();
      } finally {
        in.close();
      }
      return val;
    } catch (MalformedURLException e) {
      System.err.println("MalformedURL" + e);
    } catch (IOException e) {
      System.err.println("io " + e);
    }
    return null;
  }

  public boolean handleEvent(Event evt) {
    // Iconifying hides the card rather than minimising it.
    if (evt.id == Event.WINDOW_ICONIFY) {
      hide();
      return true;
    }
    if ((evt.id == evt.WINDOW_DESTROY) ||
	((evt.target instanceof Button) &&
	 ((Button)evt.target).getLabel().equals("Close"))) {
      dispose();
    }
	
    return super.handleEvent(evt);
  }
}
