/*
 * Panel showing a forum's name, creation time and user count above a list of user names. showUsers
 * resets the display and asks chatControls.chnlMgrLink for room data; showRoomInfo then fills in
 * the list and labels from the reply. Both methods are synchronized on the panel, so a refill
 * never interleaves with a reset.
 */
package jdc.Chat.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.util.Vector;

class UserList extends Panel{

  static final String SEND_PVT_MSG_LBL = "Private Message";

  static final String CREATION_TIME_LBL = "Created: ";
  static final String NUM_USERS_LBL = "Users:  ";
  static final String ROOM_LBL = "Forum:  ";

  private List list;
  private ChatControls chatControls;
  private Label roomLbl, numUsersLbl, timeCreatedLbl;

  UserList(ChatControls chatControls){
    this.chatControls=chatControls;

    setLayout(new BorderLayout());

    // Heading: Info on room, no. of user , time created
    Panel headingPanel = new Panel();
    headingPanel.setLayout(new GridLayout(0,1));
    // The padding spaces widen the label's initial preferred size, leaving room for longer forum
    // names later.
    headingPanel.add(roomLbl = new Label(ROOM_LBL+" <None>                    "));
    headingPanel.add(timeCreatedLbl = new Label(CREATION_TIME_LBL));
    headingPanel.add(numUsersLbl = new Label(NUM_USERS_LBL));
    add("North", headingPanel);

    // List of user names
    add("Center", list = new List(10, false));
    list.setBackground(Color.white);
    list.setForeground(Color.blue);
  }


  synchronized void showUsers(String room){
    list.clear();
    if(room==null){
      roomLbl.setText(ROOM_LBL+" <None>");
      numUsersLbl.setText(NUM_USERS_LBL);
      timeCreatedLbl.setText(CREATION_TIME_LBL);

      // pass an illegal room name
      chatControls.chnlMgrLink.getRoomInfo("NO_ROOM_SELECTED");
    }
    else{
      roomLbl.setText(ROOM_LBL+room);
      // Get the users and time created by consulting with ChannelMgr
      chatControls.chnlMgrLink.getRoomInfo(room);
    }
  }

  /**
   * numUsers is shown as given and is not checked against users.size(); users must hold only
   * Strings.
   */
  synchronized void showRoomInfo(String room, int numUsers, String timeCreated, Vector users){
    list.clear();
    for(int i=0; i<users.size(); i++)
      list.addItem((String) users.elementAt(i));
    roomLbl.setText(ROOM_LBL+room);
    numUsersLbl.setText(NUM_USERS_LBL+numUsers);
    timeCreatedLbl.setText(CREATION_TIME_LBL+timeCreated);
  }

}
