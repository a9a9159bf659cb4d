/*
 * Base class shared by the chat tests. Before each test it starts a ForumServer on two free ports.
 * Afterwards it stops the server, disconnects every controls window still open through its confirm
 * dialog, and disposes all frames. Clients start through AppletViewer with the two server ports as
 * their first parameters. Input goes in as AWT events or component calls run with
 * EventQueue.invokeAndWait. Lookups walk the component trees of Frame.getFrames(), and waitFor
 * polls until a condition holds or 10 seconds pass.
 */
package jdc.Chat.client;

import static org.junit.Assert.*;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.Closeable;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.Timeout;

import appletviewer.AppletViewer;
import jdc.Chat.server.ForumServer;

/**
 * Starts the forum server stand-in on free ports and chat clients through the applet viewer
 * stand-in, and works their windows through AWT events.
 */
abstract class ChatHarness {
    /**
     * The server starts with this password, and signIn types it for administrator sign-ins.
     */
    static final String ADMIN_PASSWORD = "secret";

    /**
     * Limits a whole test to 60 seconds, above the 10 seconds each waitFor allows.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    ForumServer server;
    int sockPort, httpPort;

    @Before
    public void startServer() throws Exception {
        sockPort = freePort();
        httpPort = freePort();
        server = new ForumServer(ADMIN_PASSWORD, sockPort, httpPort);
        server.start();
    }

    @After
    public void closeAll() throws Exception {
        // The server stops first. The remaining controls are then disconnected, and every frame is
        // disposed on the event thread so the next test starts with none.
        server.stop();
        for (Frame f : Frame.getFrames()) {
            if (f instanceof ChatControls && f.isDisplayable()) {
                click(button(f, "Disconnect"));
                click(button(window("Confirm Disconnect"), "Yes"));
            }
        }
        EventQueue.invokeAndWait(() -> { for (Frame f : Frame.getFrames()) f.dispose(); });
    }

    /** Closes the forum server's sockets of a type, listening or linked, on port. */
    void closeServerSockets(int port, Class<? extends Closeable> type) throws Exception {
        // Walks a toArray copy of the server's private openSockets Vector. Linked sockets match on
        // their local port, and listening ones on the port they listen on.
        for (Object s : ((java.util.Vector<?>) field(server, ForumServer.class, "openSockets")).toArray())
            if (type.isInstance(s) && (s instanceof Socket ? ((Socket) s).getLocalPort() : ((ServerSocket) s).getLocalPort()) == port)
                ((Closeable) s).close();
    }

    /**
     * Reads a private field declared on type, which may be a superclass of owner's class.
     */
    static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Binding port 0 lets the system pick a free port; the socket is closed before the number is
     * returned.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * The server port parameters come first and the caller's parameters follow them; the code base
     * is a fixed localhost URL.
     */
    ChatClient client(String... params) throws Exception {
        String[] all = new String[params.length + 2];
        all[0] = "serverSockMainPort=" + sockPort;
        all[1] = "serverHttpMainPort=" + httpPort;
        System.arraycopy(params, 0, all, 2, params.length);
        return (ChatClient) AppletViewer.start("http://localhost/", "jdc.Chat.client.ChatClient", all);
    }

    /**
     * Without UserId the name field is the first TextField, and with promptForPasswd the password
     * field is the second.
     */
    ChatControls signIn(String name, String... params) throws Exception {
        ChatClient applet = client(params);
        type(find(applet, TextField.class, 0), name);
        if (java.util.Arrays.asList(params).contains("promptForPasswd=true"))
            type(find(applet, TextField.class, 1), ADMIN_PASSWORD);
        click(button(applet, ChatClient.CONNECT_FORUM_TXT));
        return controls(name);
    }

    /**
     * Polls until a showing ChatControls for the user exists. If several match, the last one in
     * getFrames order wins.
     */
    static ChatControls controls(String name) {
        Frame[] found = new Frame[1];
        waitFor(() -> {
            for (Frame f : Frame.getFrames())
                if (f instanceof ChatControls && f.isShowing() && ((ChatControls) f).userName.equals(name))
                    found[0] = f;
            return found[0] != null;
        });
        return (ChatControls) found[0];
    }

    /**
     * Matches on the forum name and also on the controls that own the window's link, because two
     * users' windows for one forum share the same name.
     */
    static ChnlDiscussion forumWindow(ChatControls cc, String forum) {
        Frame[] found = new Frame[1];
        waitFor(() -> {
            for (Frame f : Frame.getFrames())
                if (f instanceof ChnlDiscussion && f.isShowing() && ((ChnlDiscussion) f).roomName.equals(forum)
                        && ((ChnlDiscussion) f).channelLink.chatControls == cc)
                    found[0] = f;
            return found[0] != null;
        });
        return (ChnlDiscussion) found[0];
    }

    /**
     * The checkbox is set directly, without an item event. The window is then found under the name
     * with its parentheses removed, as the client renames it.
     */
    static ChnlDiscussion create(ChatControls cc, String name, boolean moderated) throws Exception {
        click(button(cc, "Create"));
        ChnlCreation creation = (ChnlCreation) window("Create Room");
        type(find(creation, TextField.class, 0), name);
        find(creation, java.awt.Checkbox.class, 0).setState(moderated);
        click(button(creation, "Create"));
        return forumWindow(cc, name.replace("(", "").replace(")", ""));
    }

    /**
     * A moderated forum's list item carries the "(M)  " prefix, which the window's forum name
     * lacks.
     */
    static ChnlDiscussion join(ChatControls cc, String item, String buttonLabel) throws Exception {
        List forums = find(cc.chatRmList, List.class, 0);
        waitFor(() -> indexOf(forums, item) >= 0);
        select(forums, item);
        click(button(cc, buttonLabel));
        return forumWindow(cc, item.replace("(M)  ", ""));
    }

    static void compose(String title, String text, String buttonLabel) throws Exception {
        Frame f = window(title);
        find(f, TextArea.class, 0).setText(text);
        click(button(f, buttonLabel));
    }

    /** The unformatted discussion text of a forum window. */
    static String discussion(ChnlDiscussion cd) {
        return find(cd.chatBoard, TextArea.class, 0).getText();
    }

    static void waitForText(ChnlDiscussion cd, String text) {
        waitFor(() -> discussion(cd).contains(text));
    }

    static void onEventThread(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
    }

    /**
     * Counts displayable forum windows, so a hidden window still counts and a disposed one does
     * not.
     */
    static int countForumWindows(ChatControls cc) {
        int n = 0;
        for (Frame f : Frame.getFrames())
            if (f instanceof ChnlDiscussion && f.isDisplayable() && ((ChnlDiscussion) f).channelLink.chatControls == cc)
                n++;
        return n;
    }

    /**
     * Returns the first List in the frame, which the tests use as a forum window's member list.
     */
    static List userList(Frame f) {
        return find(f, List.class, 0);
    }

    static void type(TextField field, String text) throws Exception {
        EventQueue.invokeAndWait(() -> field.setText(text));
    }

    /**
     * The ActionEvent carries the button's label as its command, as a real press does; other
     * components get an empty command.
     */
    static void click(Component c) throws Exception {
        String label = c instanceof Button ? ((Button) c).getLabel() : "";
        dispatch(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, label));
    }

    /**
     * List.select does not notify item listeners, so the SELECTED event is dispatched separately.
     */
    static void select(List list, String item) throws Exception {
        int i = indexOf(list, item);
        EventQueue.invokeAndWait(() -> list.select(i));
        dispatch(new ItemEvent(list, ItemEvent.ITEM_STATE_CHANGED, i, ItemEvent.SELECTED));
    }

    /**
     * Runs on the event thread and returns only after the listeners have finished.
     */
    static void dispatch(AWTEvent e) throws Exception {
        EventQueue.invokeAndWait(() -> ((Component) e.getSource()).dispatchEvent(e));
    }

    static int indexOf(List list, String item) {
        for (int i = 0; i < list.getItemCount(); i++)
            if (list.getItem(i).equals(item))
                return i;
        return -1;
    }

    /** Waits for a showing window whose title starts with title. */
    static Frame window(String title) {
        // Takes the last matching frame. Matching on a prefix lets titles carry a forum or user
        // name after it.
        Frame[] found = new Frame[1];
        waitFor(() -> {
            for (Frame f : Frame.getFrames())
                if (f.isShowing() && f.getTitle().startsWith(title))
                    found[0] = f;
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Checks once, without waiting, which suits asserting that a window is absent.
     */
    static boolean showing(String title) {
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && f.getTitle().startsWith(title))
                return true;
        return false;
    }

    /** The text of every Label in c. */
    static String labels(Container c) {
        // Each Label's text is followed by a newline, with nested containers in order, so tests
        // can match "text\n" exactly.
        StringBuilder text = new StringBuilder();
        for (Component child : c.getComponents()) {
            if (child instanceof Label)
                text.append(((Label) child).getText()).append("\n");
            else if (child instanceof Container)
                text.append(labels((Container) child));
        }
        return text.toString();
    }

    /**
     * Waits for the button to appear, whereas findButton returns null at once.
     */
    static Button button(Container c, String label) {
        waitFor(() -> findButton(c, label) != null);
        return findButton(c, label);
    }

    /**
     * Skips invisible buttons and the contents of invisible containers, so a button hidden by a
     * state change counts as absent.
     */
    static Button findButton(Container c, String label) {
        for (Component child : c.getComponents()) {
            if (child instanceof Button && ((Button) child).getLabel().equals(label) && child.isVisible())
                return (Button) child;
            if (child instanceof Container && child.isVisible()) {
                Button b = findButton((Container) child, label);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    /** The n-th component of a type in c, depth first. */
    static <T extends Component> T find(Container c, Class<T> type, int n) {
        // Collects every match in depth-first order first, so an n past the end throws
        // IndexOutOfBoundsException.
        java.util.List<T> all = new java.util.ArrayList<>();
        collect(c, type, all);
        return all.get(n);
    }

    static <T extends Component> void collect(Container c, Class<T> type, java.util.List<T> all) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                all.add(type.cast(child));
            if (child instanceof Container)
                collect((Container) child, type, all);
        }
    }

    /**
     * Polls every 50 ms for up to 10 seconds, and the deadline is checked only after a failed
     * check. Interrupts during the sleep are ignored.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {}
        }
    }
}
