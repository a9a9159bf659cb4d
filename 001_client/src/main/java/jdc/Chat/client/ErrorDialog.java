/*
 * Shows a small titled window with a message, one label per form-feed-separated line, and up to
 * two buttons. With a callback, a press of the first or second button goes to callback1 or
 * callback2, which then decide when to dispose the window; without a callback any button press
 * simply closes it.
 */
package jdc.Chat.client;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.util.StringTokenizer;

public class ErrorDialog extends Frame {

  Button button1;
  Button button2;
  ErrorDialogCB callback;

  public ErrorDialog(Frame parent,
                     String title,
                     boolean modal,
                     String longMsg,
                     String button1Text,
                     String button2Text,
                     ErrorDialogCB callback) {
    super(title);
    this.callback = callback;

    setFont(new Font("Helvetica", Font.BOLD, 12));
    setLayout(new BorderLayout());
    Panel centerPanel = new Panel();
    centerPanel.setLayout(new GridLayout(0, 1));
    /* the message is split into lines at form feeds */
    StringTokenizer strtok = new StringTokenizer(longMsg, "\f");
    while (strtok.hasMoreTokens()) {
      centerPanel.add(new Label(strtok.nextToken()));
    }
    add("Center", centerPanel);

    Panel buttonPanel = new Panel();
    // A null button text means that button is not created and its field stays null.
    if (button1Text != null) {
      button1 = new Button(button1Text);
      buttonPanel.add(button1);
    }
    if (button2Text != null) {
      button2 = new Button(button2Text);
      buttonPanel.add(button2);
    }
    add("South", buttonPanel);
    pack();
    show();
  }

  public boolean action(Event evt, Object arg) {
    // forward the button press to the callback, if any
    if (callback != null) {
      // The dialog does not dispose itself on this path; the callback receives it and must dispose
      // it.
      if (evt.target.equals(button1))
        callback.callback1(this);
      else if (evt.target.equals(button2))
        callback.callback2(this);
      return true;
    } else {
      dispose();
      return true;
    }
  }

}
