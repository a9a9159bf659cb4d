/*
 * Opens a window for naming a new forum and choosing whether it is moderated. Create, or Enter in
 * the name field, cleans the name: parentheses are dropped and it is cut to 30 characters, with a
 * message to the user if it changed. It then asks the server through the ChatControls link to
 * create the room and joins it through ChatRmList. Closing, Cancel and a successful create all
 * hide the window and reset its fields instead of disposing it, so ChatRmList can show the same
 * instance again.
 */
package jdc.Chat.client;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Container;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;

class ChnlCreation extends Frame {
    static final int MAX_ROOMNAME_LENGTH = 30;

    private ChatRmList chatRmList;
    private TextField roomNameTxf;
    private Checkbox moderateCb;
    private Button createBtn;
    private Button cancelBtn;

    ChnlCreation(ChatRmList chatRmList) {
        super("Create Room");

        this.chatRmList = chatRmList;

        setLayout(new BorderLayout());

        Container container = new Panel();
        container.setLayout(new GridLayout(0, 1));
        Container setName = new Panel();
        setName.add(new Label("Name: "));
        setName.add(roomNameTxf = new TextField(MAX_ROOMNAME_LENGTH));
        container.add(setName);
        Container setMode = new Panel();
        setMode.add(moderateCb = new Checkbox("Moderated"));
        container.add(setMode);
        add("Center", container);

        Container buttons = new Panel();
        buttons.add(createBtn = new Button("Create"));
        buttons.add(cancelBtn = new Button("Cancel"));
        add("South", buttons);

        pack();
        show();
    }

    public boolean handleEvent(Event e) {
        // Closing the window resets the fields and hides it instead of disposing it, because
        // ChatRmList keeps this instance and later calls show().
        if (e.id == Event.WINDOW_DESTROY) {
            roomNameTxf.setText("");
            moderateCb.setState(false);
            hide();
            return true;
        } else return super.handleEvent(e);
    }

    public boolean action(Event e, Object arg) {
        // Pressing Enter in the name field acts like the Create button.
        if (e.target == createBtn || e.target == roomNameTxf) {
            String rname = roomNameTxf.getText();
            if (rname == null || rname.equals("")) {
                System.out.println("Invalid room name specified");
                return true;
            }
            // check room name for illegal characters, and change if necessary
            // illegal characters are '(' and ')'; make sure name is not too long, either.

            StringBuffer rnameBuf = new StringBuffer();
            String origName = rname;
            boolean badRmName = false;

            // "My (test) room" becomes "My test room" and sets badRmName; a name made only of
            // parentheses, such as "()", becomes empty and is rejected below.
            for (int i=0; i<rname.length(); i++) {
                if ( (rname.charAt(i)=='(') || (rname.charAt(i)==')') ) {
                    badRmName = true;
                    continue;
                } else rnameBuf.append(rname.charAt(i));
            }
            rname = rnameBuf.toString();
            if (rname.equals("")) {
                System.out.println("Invalid room name specified");
                return true;
            }
            // A 35-character name keeps its first 30 characters.
            if (rname.length() > MAX_ROOMNAME_LENGTH) {
                rname = rname.substring(0, MAX_ROOMNAME_LENGTH);
                badRmName = true;
            }
            if ( badRmName ) {
                new ErrorDialog(this, "Forum Name Message", false,
                        "Forum name " + origName + " changed to " + rname,
                        "OK", null, null);
            }

            // Both windows show a wait cursor during the server calls, and it is restored on the
            // success path and the failure path.
            boolean moderated = moderateCb.getState();
            ChatControls chatControls = chatRmList.chatControls;
            chatControls.setCursor(Frame.WAIT_CURSOR);
            setCursor(Frame.WAIT_CURSOR);
            // The catch covers createNewRoom, because joinRoom handles its own
            // ServerErrorException.
            try{
                // The creator joins at once, as moderator for moderated rooms or as a plain
                // join otherwise.
                chatControls.chnlMgrLink.createNewRoom(rname, moderated, chatControls.userName);
                chatRmList.joinRoom(rname, (moderated ? ChnlDiscussion.MODERATOR : ChnlDiscussion.USER_IN_UNMODERATED_ROOM));
            }catch (ServerErrorException ex){
                // On failure the server's message is shown and the window stays open with its
                // text, so the user can edit and retry.
                new ErrorDialog(this, "Forum Creation Error", false,
                        ex.getMessage(), "OK", null, null);
                chatControls.setCursor(Frame.DEFAULT_CURSOR);
                setCursor(Frame.DEFAULT_CURSOR);
                return true;
            }

            chatControls.setCursor(Frame.DEFAULT_CURSOR);
            setCursor(Frame.DEFAULT_CURSOR);
            // The fields are reset before hiding so the next show() starts blank.
            roomNameTxf.setText("");
            moderateCb.setState(false);
            hide();
            return true;
        } else if (e.target == cancelBtn) {
            roomNameTxf.setText("");
            moderateCb.setState(false);
            hide();
            return true;
        } else return super.action(e, arg);
    }
}
