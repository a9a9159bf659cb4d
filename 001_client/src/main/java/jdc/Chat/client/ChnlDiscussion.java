/*
 * Builds and runs the AWT window for one chat room. The constructor lays out a header, a
 * ChatBoard, a user list with its buttons and a role-dependent input area, then joins the room
 * through the channel manager link in a mode chosen from whoAmI. Button presses arrive in action,
 * which reads the selected user and then sends text, opens or reshows one of four MultiLineMsg
 * compose windows, or calls channelLink; those windows hand their text back through
 * actOnMultiLineInput, keyed by the MULTI_ codes. showRoomInfo and the role-change methods update
 * the window, rewriting whoAmI and rebuilding the bottom panel with createActionArea. Leaving goes
 * through signoff and the ErrorDialog callbacks into reallySignOff, which closes every window this
 * object opened.
 */
package jdc.Chat.client;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.util.Date;
import java.util.Vector;

/**
 * ChnlDiscussion is a class that represents an instance of the Discussion
 * window of a room.  It is not an extension of the ChatRoom class.
 * It communicates thru the ChannelLink object to the other participants.
 * If the user is a moderator then extra functionality is provided
 * (inviting and uninviting guests, and a moderator view).
 */

class ChnlDiscussion extends Frame implements ErrorDialogCB, MultiLineMsgCB {

  /* constants unique to ChnlDiscussion */
  static final String CREATION_TIME_STR = "Created at:  ";
  static final String NUM_USERS_STR = "Users:  ";
  static final String SUBMIT_INPUT_STR = "Send";
  static final String CUR_CHANNEL_STR = "Discussion Forum:  ";
  static final String SHOW_USERS_STR = "Show Users";
  static final String HIDE_USERS_STR = "Hide Users";
  static final String PVT_MSG_STR = "Private Message";
  static final String USER_DETAIL_STR = "User Details";
  static final String INVITE_GUEST_STR = "Invite Guest";
  static final String UNINVITE_GUEST_STR = "Uninvite Guest";
  static final String SIGNOFF_STR = "Signoff";
  static final String COMPOSE_QUESTIONS_STR = "Compose Questions/Comments";
  static final String COMPOSE_MULTI_LINE_STR = "Compose Multiline Message";
  static final String BOOTH_TALK_STR = "Booth Talk";
  static final String END_OF_ANSWER_STR = "End of Answer";
  /**
   * The MULTI_ codes tag each compose window at creation, so when it hands text back
   * actOnMultiLineInput knows which channelLink call to make.
   */
  static final int MULTI_COMPOSE_QUESTIONS = 1;
  static final int MULTI_COMPOSE_MULTILINE = 2;
  static final int MULTI_BOOTH_TALK = 3;
  static final int MULTI_PRIVATE_MSG = 4;
  /**
   * Passed to the ChatBoard constructor together with the board's preferred 400 by 275 size.
   */
  static final int MAX_NUM_DIALOGS = 150;

  /**
   * Values of whoAmI, the user's role; they choose the join mode, the controls createActionArea
   * builds, and whether the guest buttons and moderator view exist.
   */
  static final int MODERATOR = 1;
  static final int GUEST = 2;
  static final int USER_IN_UNMODERATED_ROOM = 3;
  static final int USER_IN_MODERATED_ROOM = 4;

  /* show/hide modes of the user list */
  static final int SHOW_USERS = 0;
  static final int HIDE_USERS = 1;

  /* reference to the frame for the moderator messages and TextArea */
  ChatBoard chatBoard;
  ModeratorView moderatorView;

  /* reference to the channel link object */
  CChannelLink channelLink;

  String roomName;

  /**
   * Seconds since the epoch at construction, from the millisecond clock divided by 1000.
   */
  long pingedTime = new Date().getTime() / 1000; // in seconds

  /* GUI components */
  private Panel discussionPanel;
  private Panel userPanel;
  private Panel variablePanel;  // holds the role-dependent input controls

  private Label creationLbl;
  private Label numUsersLbl;
  private Button showHideUsersBtn;
  private Button sendBtn;  //  variable component
  private Button signoffBtn;
  private Button composeQuestionBtn;
  private Button composeMultiBtn;
  private Button boothTalkBtn;
  private Button endOfAnswerBtn;
  private List userList;
  private Button pvtMsgBtn;
  private Button inviteGstBtn;
  private Button uninviteGstBtn;
  private Button userDetailBtn;
  private TextField oneLineInputTxf;  // variable component

  /* References to possible MultiLineMsg windows. */
  private MultiLineMsg composeQuestion;
  /**
   * Each compose window is created on first use and only reshown after that; the role-change
   * methods dispose and null those that no longer apply, so a later press builds a fresh one.
   */
  private MultiLineMsg composeMultiLine;
  private MultiLineMsg composeBoothTalk;
  private MultiLineMsg composePvtMsg;

  /* reference to error dialog box, if any. */
  private ErrorDialog ed;

  /* reference to the (parent) list of discussions */
  private ChatRmList chatRmList;

  /* role of the user */
  private int whoAmI;

  /**
   * Names the action the show/hide button takes next and always matches its label: HIDE_USERS
   * while the user panel is visible, SHOW_USERS while it is hidden.
   */
  private int curShowHideMode;

  /**
   * Recipient captured when the private message button is pressed; actOnMultiLineInput uses it
   * when the compose window later sends, so the message goes to whoever was selected at that
   * press.
   */
  private String pvtMsgRecepient;

  /**
   * The title starts with a placeholder room name and is replaced once the link reports whether
   * the room is moderated. If connecting throws ServerErrorException, the half-built frame is
   * disposed and the exception rethrown, so a failed join leaves no window behind.
   */
  ChnlDiscussion(String roomName,
		 CChnlMgrLink myChnlMgrLink, 
		 ChatRmList chatRmList,
		 int whoAmI)
    throws ServerErrorException
    {
      super(CUR_CHANNEL_STR + "<None>");
      this.roomName = roomName;

      curShowHideMode = HIDE_USERS;
      this.chatRmList = chatRmList;
      this.whoAmI = whoAmI;
    
      /* ------------------------------ */
      /* Build main ChnlDiscussion Panel */
      /* ------------------------------ */
      setLayout(new BorderLayout());

      /* North -> (Created At, Num Users, Show-Hide Users Button) */
      /* Center -> chatBoard */
      discussionPanel = new Panel();
      discussionPanel.setLayout(new BorderLayout());
    
      /* North -> (Created At, Num Users, Show-Hide Users Button) */
      Panel headerPanel = new Panel();
      // The padded label text makes the first pack reserve width for the creation time that
      // showRoomInfo fills in later.
      headerPanel.add(creationLbl = 
		      new Label("Created at:                                         "));
      headerPanel.add(numUsersLbl = new Label("Users:         "));
      headerPanel.add(showHideUsersBtn = new Button(HIDE_USERS_STR));
      discussionPanel.add("North", headerPanel);

      /* Center -> chatBoard */
      discussionPanel.add("Center", 
			  chatBoard = new ChatBoard(MAX_NUM_DIALOGS,
						    new Dimension(400, 275)));

      /* Build up the East User Panel that will have the List of users */
      /* and various buttons that act as on the user list */
      
      /* East */
      userPanel = new Panel();
      userPanel.setLayout(new BorderLayout());
      userList = new List(10, false);
      userPanel.add("Center", userList);
      Panel userButtonPanel = new Panel();
      userButtonPanel.setLayout(new GridLayout(0,1));
      userButtonPanel.add(pvtMsgBtn = new Button(PVT_MSG_STR));
      userButtonPanel.add(userDetailBtn = new Button(USER_DETAIL_STR));
      // These stay disabled until a list selection enables them in handleEvent; showRoomInfo
      // disables them again each time it refills the list.
      pvtMsgBtn.disable();
      userDetailBtn.disable();

      /* Now create the channel */
      try {
	// Only MODERATOR and GUEST get their own join modes; both user roles, and any other value,
	// join as an ordinary user.
	String joinMode = "JOIN_AS_ORDINARY_USER";
	if (whoAmI == MODERATOR)
	  joinMode = "JOIN_AS_MODERATOR";
	else if (whoAmI == GUEST)
	  joinMode = "JOIN_AS_GUEST";
	channelLink = myChnlMgrLink.connectToChatRoom(roomName,
						      this,
						      joinMode);
      } catch (ServerErrorException e) {
	dispose();
	throw e;
      }

      /* Seperate moderated room from unmoderated one in the title bar */
      if (channelLink.isModeratedRoom()) {
	setTitle(CUR_CHANNEL_STR + roomName + " (Moderated)");
      } else {
	setTitle(CUR_CHANNEL_STR + roomName + " (Unmoderated)");
      }
      
      /* South -> variablePanel */
      variablePanel = new Panel();
      // createActionArea reads whoAmI and adds to variablePanel, so both must be set before this
      // call.
      createActionArea();
      discussionPanel.add("South", variablePanel);

      add("Center", discussionPanel);
      
      // The invite and uninvite buttons exist only for moderators; for other roles the fields stay
      // null and the branches in action that test them are never taken.
      if (whoAmI == MODERATOR) {
	userButtonPanel.add(inviteGstBtn = new Button(INVITE_GUEST_STR));
	userButtonPanel.add(uninviteGstBtn = new Button(UNINVITE_GUEST_STR));
      }
      userPanel.add("South", userButtonPanel);
      add("East", userPanel);
    
      // The window is placed, sized and shown before the link is asked for its contexts.
      move(0, 100);
      pack();
      show();

      /* create the dialog context right away */
      channelLink.getDialogContext();
    
      // Only moderators get a ModeratorView and a moderator context; moderatorView stays null
      // otherwise, which reallySignOff checks before disposing it.
      if (whoAmI == MODERATOR) {
	moderatorView = new ModeratorView(this);
	channelLink.getModeratorContext();
      }
      // Null for a user in a moderated room, whose bottom panel has no text field.
      if (oneLineInputTxf != null)
	oneLineInputTxf.requestFocus();
    }

  /* create the bottom variable component */
  void createActionArea() {
    oneLineInputTxf = null;
    switch(whoAmI) {
    case MODERATOR:
    case GUEST:
      variablePanel.setLayout(new BorderLayout());
      Panel inputPanel = new Panel();
      inputPanel.setLayout(new BorderLayout());
      inputPanel.add("Center", oneLineInputTxf = new TextField());
      inputPanel.add("East", sendBtn = new Button(SUBMIT_INPUT_STR));
      variablePanel.add("North", inputPanel);
	
      Panel buttonPanel = new Panel();
      buttonPanel.add(composeMultiBtn = new Button(COMPOSE_MULTI_LINE_STR));
      buttonPanel.add(boothTalkBtn = new Button(BOOTH_TALK_STR));
      // Of the two roles in this case, only a guest gets the End of Answer button.
      if (whoAmI == GUEST)
	buttonPanel.add(endOfAnswerBtn = new Button(END_OF_ANSWER_STR));
      buttonPanel.add(signoffBtn = new Button(SIGNOFF_STR));
      variablePanel.add("South", buttonPanel);
      oneLineInputTxf.requestFocus();
      break;
    case USER_IN_UNMODERATED_ROOM:
      variablePanel.setLayout(new BorderLayout());
      Panel inputPanel1 = new Panel();
      inputPanel1.setLayout(new BorderLayout());
      inputPanel1.add("Center", oneLineInputTxf = new TextField());
      inputPanel1.add("East", sendBtn = new Button(SUBMIT_INPUT_STR));
      variablePanel.add("North", inputPanel1);
	
      Panel buttonPanel1 = new Panel();
      buttonPanel1.add(composeMultiBtn = new Button(COMPOSE_MULTI_LINE_STR));
      buttonPanel1.add(signoffBtn = new Button(SIGNOFF_STR));
      variablePanel.add("South", buttonPanel1);
      oneLineInputTxf.requestFocus();
      break;
    case USER_IN_MODERATED_ROOM:
      // Users in a moderated room cannot type into the forum; their only input is the question
      // composer and Signoff.
      variablePanel.setLayout(new FlowLayout());
      variablePanel.add(composeQuestionBtn = new Button(COMPOSE_QUESTIONS_STR));
      variablePanel.add(signoffBtn = new Button(SIGNOFF_STR));
      break;
    default:
      break;
    }
  }
  

  /* Local manager for interesting ChnlDiscussion events */
  public boolean handleEvent(Event evt) {
    /* when the user press button in the close corner */
      if (evt.id == Event.WINDOW_DESTROY) {
	// Closing the window takes the same confirmed path as the Signoff button.
	signoff(true);
	return true;
      }
      // The list was built single-select, so these buttons track whether one entry is selected:
      // selecting enables them and deselecting disables them.
      if ((evt.target == userList) && (evt.id == Event.LIST_SELECT)) {
	pvtMsgBtn.enable();
	userDetailBtn.enable();
	return true;
      }
      if ((evt.target == userList) && (evt.id == Event.LIST_DESELECT)) {
	pvtMsgBtn.disable();
	userDetailBtn.disable();
	return true;
      }
      return super.handleEvent(evt);
  }

  /* Callbacks for Buttons */
  public boolean action(Event evt, Object arg) {
    // The selected list entry becomes a bare user name by dropping a five-character role prefix,
    // e.g. "(G)  user1" becomes "user1"; with nothing selected usrName stays null.
    String usrName = null;
    String[] tempStrList = userList.getSelectedItems();
    if (tempStrList.length != 0) {
      usrName = tempStrList[0];
      if (usrName.startsWith("(G)  "))
	usrName = usrName.substring("(G)  ".length());
      if (usrName.startsWith("(M)  "))
	usrName = usrName.substring("(M)  ".length());
    }

    // Buttons that act on a user need a selection; without one an error dialog is shown, focus
    // returns to the text field if any, and nothing is sent.
    if ((usrName == null) &&
	((evt.target == pvtMsgBtn) ||
	 (evt.target == inviteGstBtn) ||
	 (evt.target == uninviteGstBtn) ||
	 (evt.target == userDetailBtn))) {
      new ErrorDialog(this,
		      "User Selection Error",
		      false,
		      "Make a user selection first",
		      "OK",
		      null,
		      null);
      if (oneLineInputTxf != null)
	oneLineInputTxf.requestFocus();
      return true;
    }

    /* if a submit button to send a message typed into the TextField is pressed */
    if ((evt.target == oneLineInputTxf) || (evt.target == sendBtn)) {
      String msgTxt = oneLineInputTxf.getText();
      if ((msgTxt == null) || msgTxt.equals("")) {
	oneLineInputTxf.requestFocus();
	return true;
      }
      
      channelLink.sendChatMsgToServer(msgTxt);
      oneLineInputTxf.setText("");
      oneLineInputTxf.requestFocus();
      return true;
    } else if (evt.target == signoffBtn) {
      signoff(true);
      return true;
    } else if (evt.target == composeQuestionBtn) {
      // The first press creates the question window; later presses reshow the same one with
      // whatever text it still holds.
      if (composeQuestion == null) {
	composeQuestion = 
	  new MultiLineMsg(this,
			   MULTI_COMPOSE_QUESTIONS,
			   "Send to Moderator",
			   "Compose Question for forum: " + roomName);
      } else {
	composeQuestion.show();
      }

      if (oneLineInputTxf != null)
	oneLineInputTxf.requestFocus();
      return true;
    } else if (evt.target == composeMultiBtn) {
      if (composeMultiLine == null) {
	composeMultiLine = 
	  new MultiLineMsg(this,
			   MULTI_COMPOSE_MULTILINE,
			   "Send to Forum",
			   "Compose MultiLine for forum: " + roomName);
      } else {
	composeMultiLine.show();
      }

      if (oneLineInputTxf != null)
	oneLineInputTxf.requestFocus();
      return true;
    } else if (evt.target == boothTalkBtn) {
      if (composeBoothTalk == null) {
	composeBoothTalk = 
	  new MultiLineMsg(this,
			   MULTI_BOOTH_TALK,
			   "Send to Booth",
			   "Boothtalk for forum: " + roomName);
      } else {
	composeBoothTalk.show();
      }

      if (oneLineInputTxf != null)
	oneLineInputTxf.requestFocus();
      return true;
    } else if (evt.target == endOfAnswerBtn) {
      // End of Answer sends this fixed text as booth talk rather than opening a composer.
      channelLink.sendBoothTalk("Done with current question. Please send in the next question");
      if (oneLineInputTxf != null)
	oneLineInputTxf.requestFocus();
      return true;
    } else if (evt.target == pvtMsgBtn) {
      // The recipient is saved before the window appears; an existing private message window is
      // reused with its send button relabelled for the newly selected user.
      pvtMsgRecepient = usrName;
      if (composePvtMsg == null) {
	composePvtMsg = 
	  new MultiLineMsg(this,
			   MULTI_PRIVATE_MSG,
			   "Send Private Message to " + usrName,
			   "Private Message in forum: " + roomName);
      } else {
	composePvtMsg.actionBtn.setLabel("Send Private Message to " + usrName);
	composePvtMsg.show();
      }

      if (oneLineInputTxf != null)
	oneLineInputTxf.requestFocus();
      return true;
    } else if (evt.target == userDetailBtn) {
      /* show the ID card of the user */
      new IdFrame(usrName,channelLink.chatControls.applet);
      // The ID card window fetches and shows its own data; nothing else is kept here.
      if (oneLineInputTxf != null)
	oneLineInputTxf.requestFocus();
      return true;
    } else if (evt.target == inviteGstBtn) {
      channelLink.inviteGuestToBooth(usrName);
      if (oneLineInputTxf != null)
	oneLineInputTxf.requestFocus();
      return true;
    } else if (evt.target == uninviteGstBtn) {
      channelLink.uninviteGuestToBooth(usrName);
      if (oneLineInputTxf != null)
	oneLineInputTxf.requestFocus();
      return true;
    } else if (evt.target == showHideUsersBtn) {
      // In HIDE_USERS mode the user panel is hidden and pack shrinks the window; otherwise it is
      // shown again and the window regrows. The mode and label then flip.
      if (curShowHideMode == HIDE_USERS) {
	userPanel.hide();
	pack();
	curShowHideMode = SHOW_USERS;
	showHideUsersBtn.setLabel(SHOW_USERS_STR);
      } else {
	userPanel.show();
	pack();
	curShowHideMode = HIDE_USERS;
	showHideUsersBtn.setLabel(HIDE_USERS_STR);
      }
      if (oneLineInputTxf != null)
	oneLineInputTxf.requestFocus();
      return true;
    } else {
      // Events that match no control here go on to Frame's default handling.
      if (oneLineInputTxf != null)
	oneLineInputTxf.requestFocus();
      return super.action(evt, arg);
    }
  }

  /* moderators and guests are asked to confirm a non-forced signoff */ 
  void signoff(boolean confirm) {
    // With confirm true, moderators and guests must confirm through a dialog; everyone else, or
    // confirm false, leaves at once. Both paths end in reallySignOff(false). A confirmation dialog that
    // already exists is reshown, not duplicated.
    if (((whoAmI == MODERATOR) || (whoAmI == GUEST)) && confirm) {
      // If a confirmation dialog already exists it is shown again, so repeated close requests
      // never stack dialogs.
      if (ed == null) {
	ed = new ErrorDialog(this,
			     "Confirm Forum Disconnect",
			     true,
			     "Are you sure you want to signoff from the room?",
			     "Yes",
			     "No",
			     this);
      } else {
	ed.show();
      }
    } else {
      reallySignOff(false);
    }
  }
  
  // disconnect from the channel, close this window, tell the room list
  // we left and close any moderator view and compose windows.
  void reallySignOff(boolean serverDown) {
    // serverDown is passed to the link's disconnect, and signoff always passes false. The
    // moderator view and compose windows are separate frames, so each is disposed here by hand.
    channelLink.disconnect(serverDown);
    dispose();
    chatRmList.signedOffFromRoom(this);
    if (moderatorView != null)
      moderatorView.dispose();
    if (composeQuestion != null)
      composeQuestion.dispose();
    if (composeMultiLine != null)
      composeMultiLine.dispose();
    if (composeBoothTalk != null)
      composeBoothTalk.dispose();
    if (composePvtMsg != null)
      composePvtMsg.dispose();
  }
  
  /**
   * The Yes button, button1 of the confirmation dialog, signs off for real. ed is then cleared so
   * a later signoff would build a new dialog.
   */
  public void callback1(ErrorDialog errorDialog) {
    reallySignOff(false);
    errorDialog.dispose();
    ed = null;
  }

  /**
   * The No button only closes the dialog; clearing ed makes the next signoff create a fresh one
   * instead of reshowing a disposed one.
   */
  public void callback2(ErrorDialog errorDialog) {
    errorDialog.dispose();
    ed = null;
  }

  /* actOnMultiLineInput is called by MultiLineMsg */
  /* to process the String entered in the compose window */
  public void actOnMultiLineInput(String txt, int code) {
    // The code is the MULTI_ value given at the window's creation. Multiline text goes out the
    // same way as one-line chat, and unknown codes are ignored.
    switch (code) {
    case MULTI_COMPOSE_QUESTIONS:
      channelLink.addNewQuestion(txt);
      break;
    case MULTI_COMPOSE_MULTILINE:
      channelLink.sendChatMsgToServer(txt);
      break;
    case MULTI_BOOTH_TALK:
      channelLink.sendBoothTalk(txt);
      break;
    case MULTI_PRIVATE_MSG:
      channelLink.sendPvtMsg(pvtMsgRecepient,txt);
      break;
    default:
      break;
    }
  }
  
  /**
   * Replaces the whole user list with the given entries, which keep their role prefixes for action
   * to strip. Clearing the list drops any selection, so the user buttons are disabled to match.
   */
  void showRoomInfo(String room, int numUsers, String creationTime, 
				 Vector userRoles) {
    creationLbl.setText(CREATION_TIME_STR + creationTime);
    numUsersLbl.setText(NUM_USERS_STR + Integer.toString(numUsers));
    userList.clear();
    pvtMsgBtn.disable();
    userDetailBtn.disable();
    for (int i = 0; i < userRoles.size(); i++) {
      userList.addItem((String) userRoles.elementAt(i));
    }
  }

  void invitedToBeGuest() {
    /* ignore if I am not eligible to be a guest */
    if (whoAmI != USER_IN_MODERATED_ROOM) {
      System.out.println("@@ I am not eligible to be invited as guest");
      return;
    }
    if (composeQuestion != null) {
      composeQuestion.dispose();
      composeQuestion = null;
    }
    new ErrorDialog(this,
                    "Guest Alert",
                    false,
                    "You are now a guest",
                    "OK",
                    null,
                    null);
    // whoAmI must change before createActionArea because it builds from the current role;
    // removeAll first clears the old controls, and pack resizes for the new ones.
    whoAmI = GUEST;
    variablePanel.removeAll();
    createActionArea();
    pack();
  }

  void uninvitedToBeGuest() {
    /* ignore if I am not currently a guest */
    if (whoAmI != GUEST) {
      System.out.println("@@ I am not a guest to be uninvited");
      return;
    }
    if (composeMultiLine != null) {
      composeMultiLine.dispose();
      composeMultiLine = null;
    }
    if (composeBoothTalk != null) {
      composeBoothTalk.dispose();
      composeBoothTalk = null;
    }
    new ErrorDialog(this,
                    "Guest Alert",
                    false,
                    "You are no longer a guest",
                    "OK",
                    null,
                    null);
    whoAmI = USER_IN_MODERATED_ROOM;
    variablePanel.removeAll();
    createActionArea();
    pack();
  }

  /**
   * Any current role becomes a moderated-room user. The multiline composer is disposed because
   * that role has no multiline button, and the title is updated to match.
   */
  void roomBecameModerated() {
    whoAmI = USER_IN_MODERATED_ROOM;
    if (composeMultiLine != null) {
      composeMultiLine.dispose();
      composeMultiLine = null;
    }
    variablePanel.removeAll();
    createActionArea();
    setTitle(CUR_CHANNEL_STR + roomName + " (Moderated)");
    pack();
  }

  /**
   * Any current role becomes a user in an unmoderated room; the question, multiline and booth talk
   * composers are disposed before the panel is rebuilt with a text field.
   */
  void roomBecameUnmoderated() {
    whoAmI = USER_IN_UNMODERATED_ROOM;
    if (composeQuestion != null) {
      composeQuestion.dispose();
      composeQuestion = null;
    }
    if (composeMultiLine != null) {
      composeMultiLine.dispose();
      composeMultiLine = null;
    }
    if (composeBoothTalk != null) {
      composeBoothTalk.dispose();
      composeBoothTalk = null;
    }
    variablePanel.removeAll();
    createActionArea();
    setTitle(CUR_CHANNEL_STR + roomName + " (Unmoderated)");
    pack();
  }
}
