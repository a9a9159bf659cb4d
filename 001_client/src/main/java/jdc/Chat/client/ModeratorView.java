/*
 * Moderator window that lists questions by id in a selectable ChatBoard and forwards the
 * moderator's choice for the selected one. The buttons never change the board themselves; they
 * only pass the selected id to chnlDiscussion.channelLink, and items are removed only when
 * deleteItem is called with the same id used in addItem.
 */
package jdc.Chat.client;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Panel;

class ModeratorView extends Frame{

  static final String SEND_TO_ROOM_STR = "Send to Forum";
  static final String DELETE_STR = "Delete";

  private ChnlDiscussion chnlDiscussion;

  private ChatBoard questionBoard;
  private Button sendToRoomBtn;
  private Button deleteBtn;

  ModeratorView(ChnlDiscussion chnl){
    super("Moderator View: Forum "+chnl.roomName);
    this.chnlDiscussion=chnl;
    setLayout(new BorderLayout());

    // First Child: ChatBoard
    add("Center", questionBoard = new ChatBoard(-1, new Dimension(340,200)));
     // Selection must be enabled here, or getSelectedId below would have nothing to report.
     questionBoard.setSelectable(true);

    // Second Child: Send and Delete buttons
    Panel p = new Panel();
    p.add(sendToRoomBtn = new Button(SEND_TO_ROOM_STR));
    p.add(deleteBtn = new Button(DELETE_STR));
    add("South", p);

    pack();
    show();
  }

  /**
   * The quesId is stored with the entry so that later selection and deletion can refer to the same
   * question.
   */
  void addItem(String nm, int quesId, String question){
    // show question in blue
    questionBoard.appendChatDialog(nm, question, quesId, Color.blue, 0);
  }

  void deleteItem(int quesId){
    questionBoard.deleteChatDialog(quesId);
  }

  public boolean action(Event evt, Object arg){

    if(evt.target==sendToRoomBtn){
      int quesId = questionBoard.getSelectedId();
      // The code treats -1 as no selection; the click is consumed and nothing is sent.
      if(quesId==-1){
        System.out.println("@@ Make a selection first");
        return true;
      }
      chnlDiscussion.channelLink.moveQuestionToDiscussion(quesId);
      return true;
    }

    if(evt.target==deleteBtn){
      int quesId = questionBoard.getSelectedId();
      if(quesId==-1){
        System.out.println("@@ Make a selection first");
        return true;
      }
      chnlDiscussion.channelLink.deleteQuestion(quesId);
      return true;
    }

    return super.action(evt,arg);
  }

}
