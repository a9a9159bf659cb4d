/*
 * Opens the chat client's control window. It connects to the forum server through a
 * channel-manager link, using a socket or HTTP. It then lays out the forum list and user list,
 * asks the link for room names and starts a watchdog thread. Every 30 seconds the watchdog takes
 * the earlier of this frame's ping time and the earliest ping time of any joined room. If that is
 * more than 120 seconds old, it reports the error, signs off every room, disconnects, disposes the
 * frame and reactivates the applet. A user disconnect, from the button or by closing the window,
 * goes through a confirmation dialog whose callback1 does the same teardown and then stops the
 * watchdog.
 */
package jdc.Chat.client;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Panel;
import java.net.Socket;
import java.util.Date;

class ChatControls extends Frame implements ErrorDialogCB, MultiLineMsgCB, Runnable {

    /**
     * Owner applet; reactivate() is called on it after every teardown, so control returns to it.
     */
    ChatClient applet;
    UserList userList;
    CChnlMgrLink chnlMgrLink;
    ChatRmList chatRmList;
    String userName;
    /**
     * Seconds since the epoch, set when the frame is built; run() treats it as one more ping time,
     * so with no room joined this value alone decides the timeout.
     */
    long pingedTime = new Date().getTime() / 1000;

    private MultiLineMsg composeWall;
    private ErrorDialog ed; // confirmation dialog for the disconnect button
    private Button disconnectBtn;
    private Button wallBtn;
    private Thread thr;

    ChatControls(ChatClient applet, String userName,
                 boolean useSockets, int socketPortNum, int httpPortNum)
            throws ServerErrorException, ServerConnectionErrorException {

        super("Discussion Forum Controls");
        // The ordinary user path: the password is a placeholder and moderator mode is off.
        setup(applet, userName, false, "Dummy", useSockets, socketPortNum, httpPortNum);
    }

    /**
     * Moderator path: the given password goes to the link, and the frame and room list get their
     * moderator-only buttons.
     */
    ChatControls(ChatClient applet, String userName, String adminPassword,
                 boolean useSockets, int socketPortNum, int httpPortNum)
            throws ServerErrorException, ServerConnectionErrorException {

        super("Discussion Forum Controls");
        setup(applet, userName, true, adminPassword, useSockets, socketPortNum, httpPortNum);
    }

    private void setup(ChatClient applet, String userName, boolean becomeModerator, String adminPassword,
                       boolean useSockets, int socketPortNum, int httpPortNum)
            throws ServerErrorException, ServerConnectionErrorException {
        this.userName = userName;
        this.applet = applet;
        try {
            // If the connection fails, the frame is disposed before the exception is rethrown to
            // the caller, so no half-built window stays around.
            chnlMgrLink = getChnlMgrLink(becomeModerator, adminPassword, useSockets, socketPortNum, httpPortNum);
        } catch (ServerErrorException sex) {
            dispose();
            throw sex;
        } catch (ServerConnectionErrorException sex) {
            dispose();
            throw sex;
        }

        setLayout(new BorderLayout());
        Container controls = new Panel();
        controls.setLayout(new BorderLayout());
        // chnlMgrLink must exist before these panels are built, and chatRmList must exist before
        // the watchdog starts, because run() reads it.
        controls.add("West", chatRmList = new ChatRmList(this, becomeModerator));
        controls.add("Center", userList = new UserList(this));
        add("Center", controls);
        Panel controlButtons = new Panel();
        controlButtons.setFont(new Font("Helvetica", Font.BOLD,
                12));
        if (becomeModerator) {
            controlButtons.add(wallBtn = new Button("WALL"));
        }
        controlButtons.add(disconnectBtn = new Button("Disconnect"));
        add("South", controlButtons);

        resize(420, 350);
        show();
        chnlMgrLink.getRoomNames();

        thr = new Thread(this);
        thr.start();
    }

    /**
     * Example: pingedTime 1000, earliest room ping 1050 and now 1125 give an earliest time of
     * 1000; 1125 - 1000 = 125 > 120, so the server is treated as lost.
     */
    public void run() {
        while (true) {
            try {
                // An interrupt only cuts the sleep short; the check below still runs.
                Thread.sleep(30000);
            } catch (InterruptedException eex) {
            }
            long earliestPT = chatRmList.getEarliestPingTime();
            if (pingedTime < earliestPT) earliestPT = pingedTime;

            long timeNow = new Date().getTime() / 1000;
            if ((timeNow - earliestPT) > 120) {
                new ErrorDialog(this,
                        "Server Connection Error", false,
                        "Error Commnunicating with Forum Server\f \f" +
                                "Probably the Forum Server is down or\f" +
                                "the Network connection is slow/down\f" +
                                "Please try reconnecting later", "OK",
                        null, null);

                // Rooms sign off while the link is still open, then the link disconnects; true
                // marks this as the server-down path, unlike the false passed from callback1.
                chatRmList.signOffAllRooms(true);
                chnlMgrLink.disconnectFromChat(true);
                dispose();
                applet.reactivate();
                return;
            }
        }
    }

    /**
     * Closing the window asks for confirmation instead of closing at once.
     */
    public boolean handleEvent(Event e) {
        if (e.id == Event.WINDOW_DESTROY) {
            disconnectFromChat();
            return true; // consume the event
        } else return super.handleEvent(e);
    }

    public boolean action(Event e, Object arg) {
        if (e.target == disconnectBtn) {
            disconnectFromChat();
            return true; // consume the event
        } else if (e.target == wallBtn) {
            // The WALL composer is built on first use and only shown again on later clicks;
            // wallBtn exists only in moderator mode.
            if (composeWall == null) composeWall = new
                    MultiLineMsg(this, 0, "WARN ALL", "WALL Message");
            else composeWall.show();
            return true;
        } else return super.action(e, arg);
    }

    void disconnectFromChat() {
        // A pending confirmation is shown again rather than duplicated; both callbacks clear ed so
        // that a later request builds a new dialog.
        if (ed == null) ed = new ErrorDialog(this, "Confirm Disconnect",
                true, "Are you sure you want to disconnect?",
                "Yes", "No", this);
        else ed.show();
    }

    /**
     * Orderly teardown in the same order as the server-down path, then the watchdog is stopped so
     * it cannot start a second teardown later.
     */
    public void callback1(ErrorDialog ed) {
        chatRmList.signOffAllRooms(false);
        chnlMgrLink.disconnectFromChat(false);
        ed.dispose();
        this.ed = null;
        dispose();
        thr.stop();
        applet.reactivate();
    }

    public void callback2(ErrorDialog ed) {
        ed.dispose();
        this.ed = null;
    }

    // MultiLineMsgCB interface method
    public void actOnMultiLineInput(String data, int id) {
        // The id is not checked because the WALL composer is the only MultiLineMsg this frame
        // opens.
        chnlMgrLink.sendWall(data);
    }

    private CChnlMgrLink getChnlMgrLink(boolean becomeModerator,
                                        String adminPassword, boolean useSockets,
                                        int socketPortNum, int httpPortNum)
            throws ServerErrorException, ServerConnectionErrorException {

        // Socket mode connects to the host the applet was loaded from; any exception there falls
        // back to HTTP on httpPortNum.
        if (useSockets) {
            System.out.println("@@ Trying socket mode of connection...");
            Socket sc;
            try {
                sc = new Socket(applet.getCodeBase().getHost(),
                        socketPortNum);
            } catch (Exception ex) {
                System.out.println("@@ Socket connection failed. Using HTTP..");
                return new CHttpChnlMgrLink(this, becomeModerator,
                        adminPassword, httpPortNum);
            }
            return new CSockChnlMgrLink(this, sc, becomeModerator,
                    adminPassword, socketPortNum);
        } else {
            System.out.println("Using HTTP mode of connection...");
            return new CHttpChnlMgrLink(this, becomeModerator,
                    adminPassword, httpPortNum);
        }
    }
}
