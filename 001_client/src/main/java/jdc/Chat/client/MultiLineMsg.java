/*
 * Window for entering multi-line text that, on the action button, encodes the text into a single
 * line and hands it to a MultiLineMsgCB with the caller's clientData. Closing, cancelling and
 * sending all clear the text and hide the frame rather than disposing it, so the same instance can
 * be shown again.
 */
package jdc.Chat.client;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;

class MultiLineMsg extends Frame{

  MultiLineMsgCB multiLineMsgCB;
  int clientData;

  TextArea textArea;
  Button actionBtn, cancelBtn;

  MultiLineMsg(MultiLineMsgCB cb, int cData, String label, String title){
    super(title);
    this.multiLineMsgCB=cb;
    this.clientData=cData;

    setLayout(new BorderLayout());

    // First child: A text area
    textArea = new TextArea(7, 60);
    add("Center", textArea);

    // Second child: buttons
    Panel p = new Panel();
    p.add(actionBtn = new Button(label));
    p.add(cancelBtn = new Button("Cancel"));
    add("South", p);

    pack();
    show();
    textArea.requestFocus();
  }

  public boolean handleEvent(Event evt){
    if(evt.id==Event.WINDOW_DESTROY){
      textArea.setText("");
      hide();
      textArea.requestFocus();
      return true;
    }
    return super.handleEvent(evt);
  }


  public boolean action(Event evt, Object arg){
    if(evt.target==actionBtn){
      String msg = textArea.getText();
      // Empty input is ignored and the window stays open.
      if(msg==null || msg.equals("") || msg.length()==0){
        textArea.requestFocus();
        return true;
      }

      // Replace all linefeeds with \b
      StringBuffer buf = new StringBuffer(msg.length());
      // Starting oldChar at the first character means a leading newline also gets a space, so
      // "\nx" becomes " \bx".
      char oldChar = msg.charAt(0);
      char currChar;
      for(int i=0; i<msg.length(); i++){
        currChar=msg.charAt(i);
        if(currChar=='\n'){
          // A newline following another newline gets a space before its \b, so "a\n\nb" becomes
          // "a\b \bb" and no blank line is left empty.
          if(oldChar=='\n')
            buf.append(" ");
          buf.append("\b");
        }
        else
          buf.append(currChar);
	oldChar = currChar;
      }

      // clientData is handed back unchanged, so one callback can tell its requests apart.
      multiLineMsgCB.actOnMultiLineInput(buf.toString(), clientData);
      textArea.setText("");
      hide();
      textArea.requestFocus();
      return true;
    }

    if(evt.target==cancelBtn){
      textArea.setText("");
      hide();
      textArea.requestFocus();
      return true;
    }

    textArea.requestFocus();
    return super.action(evt,arg);
  }

}
