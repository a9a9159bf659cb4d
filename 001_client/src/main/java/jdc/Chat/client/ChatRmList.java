/*
 * Panel of forum buttons over a forum list, where the prefix "(M)  " marks moderated rooms. That
 * prefix decides the join role and is removed before a name is used. Selecting a forum shows its
 * users in the UserList, and a double-click or the Join button opens a ChnlDiscussion for it.
 * chnlDiscussionList tracks the open discussions. joinRoom reuses an existing window for the same
 * room, signOffAllRooms drains the list, and getEarliestPingTime feeds the ChatControls watchdog.
 * These methods are synchronized because the watchdog thread and the event thread both use the
 * list.
 */
package jdc.Chat.client;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.util.Date;
import java.util.Vector;

class ChatRmList extends Panel {

    ChatControls chatControls;
    private java.awt.List list;
    private ChnlCreation chnlCreation;
    private Button createBtn;
    private Button joinBtn;
    private Button deleteBtn;
    private Button becomeModBtn;
    private Button becomeGuestBtn;
    /**
     * Open ChnlDiscussion windows, one per joined room, matched by room name without the "(M)  "
     * prefix; discussions remove themselves through signedOffFromRoom.
     */
    private Vector chnlDiscussionList = new Vector(5, 2);

    ChatRmList(ChatControls chatControls, boolean becomeModerator) {
        this.chatControls = chatControls;

        setLayout(new BorderLayout());
        Container buttons = new Panel();
        // Plain users get Join and Create in a row; moderators get a single column with Delete
        // (starting disabled), Become Moderator and Become Guest as well.
        if (!becomeModerator) {
            buttons.add(joinBtn = new Button("Join"));
            buttons.add(createBtn = new Button("Create"));
        } else {
            buttons.setLayout(new GridLayout(0, 1));
            buttons.add(joinBtn = new Button("Join"));
            buttons.add(createBtn = new Button("Create"));
            buttons.add(deleteBtn = new Button("Delete"));
            deleteBtn.disable();
            buttons.add(becomeModBtn = new Button("Become Moderator"));
            buttons.add(becomeGuestBtn = new Button("Become Guest"));
        }

        add("North", buttons);

        Container container = new Panel();
        container.setLayout(new BorderLayout());
        Panel label = new Panel();
        label.setFont(new Font("Helvetica", Font.BOLD, 12));
        label.add(new Label("Forums                               "));
        container.add("North", label);
        container.add("Center", list = new java.awt.List(10, false));
        list.setBackground(Color.black);
        list.setForeground(Color.yellow);

        add("Center", container);
    }

    /**
     * A 12-pixel right inset keeps this panel apart from the UserList placed to its right in
     * ChatControls.
     */
    public Insets insets() {
        return new Insets(0, 0, 0, 12);
    }

    /**
     * Replaces every entry with the Strings in rmList, in order, including any "(M)  " prefixes.
     */
    void updateRooms(Vector rmList) {
        list.clear();
        for (int i = 0; i < rmList.size(); i++) list.addItem((String)
                rmList.elementAt(i));
    }

    /**
     * "(M)  Lobby" becomes "Lobby"; null and unprefixed names pass through unchanged.
     */
    private String removeModerationIndication(String rmName) {
        if ( (rmName!=null) && rmName.startsWith("(M)  ") ) {
            rmName = rmName.substring("(M)  ".length());
        }
        return rmName;
    }

    public boolean handleEvent(Event e) {
        String rmName = null;
        // The action passed to joinRoom is the role the user joins in.
        int action = ChnlDiscussion.USER_IN_UNMODERATED_ROOM;

        // Every list event is consumed here, including those the switch ignores.
        if (e.target instanceof java.awt.List) {
            switch (e.id) {
                case Event.LIST_SELECT :
                    // For select events e.arg is the Integer index; for ACTION_EVENT (a
                    // double-click) it is the item's text.
                    int index = ((Integer) e.arg).intValue();
                    rmName = list.getItem(index);
                    rmName = removeModerationIndication(rmName);
                    chatControls.userList.showUsers(rmName);
                    break;

                case Event.LIST_DESELECT :
                    chatControls.userList.showUsers(null);
                    break;

                case Event.ACTION_EVENT :

                    rmName = (String) e.arg;
                    // The prefix is read before it is stripped, since it is the only sign that a
                    // room is moderated.
                    if ( rmName.startsWith("(M)  ") ) {
                        action = ChnlDiscussion.USER_IN_MODERATED_ROOM;
                    } else action = ChnlDiscussion.USER_IN_UNMODERATED_ROOM;

                    rmName = removeModerationIndication(rmName);
                    joinRoom(rmName, action);
                    break;

                default: // do nothing
            }
            return true;
        } else if (e.target == joinBtn || e.target == becomeModBtn ||
                e.target == becomeGuestBtn || e.target == deleteBtn) {
            if (e.id != Event.ACTION_EVENT) return super.handleEvent(e);

            // The list allows a single selection, so only the first selected name is used.
            String[] rmNameArr = list.getSelectedItems();
            if (rmNameArr.length == 0) {
                new ErrorDialog(chatControls,
                        "Forum Selection Error", false,
                        "Make a forum selection first", "OK",
                        null, null);
                return true;
            }

            if (e.target == joinBtn) {
                if ( rmNameArr[0].startsWith("(M)  ") ) {
                    action = ChnlDiscussion.USER_IN_MODERATED_ROOM;
                } else action = ChnlDiscussion.USER_IN_UNMODERATED_ROOM;
            } else if (e.target == becomeModBtn) {
                action = ChnlDiscussion.MODERATOR;
            } else if (e.target == becomeGuestBtn) {
                // Guest access is only meaningful for moderated rooms; for an unmoderated one it
                // only logs a message and joins nothing.
                if ( !rmNameArr[0].startsWith("(M)  ") ) {
                    System.out.println("@@ Room is not moderated");
                    return true;
                } else action = ChnlDiscussion.GUEST;
            }

            rmName = removeModerationIndication(rmNameArr[0]);
            joinRoom(rmName, action);
            return true;
        } else if (e.target == createBtn) {
            if (e.id != Event.ACTION_EVENT) return super.handleEvent(e);

            if (chnlCreation != null) chnlCreation.show();
            else chnlCreation = new ChnlCreation(this);

            return true;
        } else return super.handleEvent(e);
    }

    /**
     * A room already in the list only has its window brought forward, whatever role is requested;
     * otherwise a new discussion is opened under a wait cursor.
     */
    synchronized void joinRoom(String rmName, int action) {
        ChnlDiscussion cd;
        // first check whether user has already joined this room, 
        // in which case, just bring discussion window to foreground
        for (int i=0; i<chnlDiscussionList.size(); i++) {
            cd = (ChnlDiscussion)chnlDiscussionList.elementAt(i);
            if ( cd.roomName.equals(rmName) ) { 
            	/* see if there's a discussion with same roomName in vector */
                cd.show();
                return;
            }
        }

        // user has not joined this ChatRoom...
        
        chatControls.setCursor(Frame.WAIT_CURSOR);
        try{
        	cd = new ChnlDiscussion(rmName, chatControls.chnlMgrLink,
                    this, action);
            chnlDiscussionList.addElement(cd);
            
        }catch (ServerErrorException se){
        	System.out.println("@@ Error joining room: " + se);
        	
        }
        
        chatControls.setCursor(Frame.DEFAULT_CURSOR);
    }

    synchronized void signOffAllRooms(boolean serverDown) {
        // Always takes element 0, so each reallySignOff must lead to signedOffFromRoom removing it
        // or the loop never ends; Java locks are reentrant, so that call back into this object
        // does not block.
        while (!chnlDiscussionList.isEmpty()) {
            ((ChnlDiscussion) chnlDiscussionList.elementAt(0)).reallySignOff(serverDown);
        }
    }

    synchronized void signedOffFromRoom(ChnlDiscussion cd) {
        chnlDiscussionList.removeElement(cd);
    }

	/** Called by ChatControls to find out the earliest time
	* (in seconds since 1/1/1970) at which any of the joined
	* discussion rooms talked to the server, or the current time
	* if no room is joined. Used to find out whether the server is still up.
	*/

    synchronized long getEarliestPingTime() {
        long timeNow = new Date().getTime() / 1000;
        long earliestPT = timeNow;

        for (int i=0; i<chnlDiscussionList.size(); i++) {
            ChnlDiscussion cd = (ChnlDiscussion)
                    chnlDiscussionList.elementAt(i);
            // E.g. rooms last pinged at 1000 and 1040 with now at 1100 give 1000.
            if ( cd.pingedTime < earliestPT ) earliestPT = cd.pingedTime;
        }
        return earliestPT;
    }
}
