/*
 * Drives whole chat sessions between client applets and the ForumServer that ChatHarness starts
 * for each test. It covers sign-in, creating and joining forums, public, private, question, booth
 * and WALL messages, moderation, sign-off and disconnecting. Each test acts only through AWT
 * events and component calls run on the event thread. It then polls windows, labels, lists and
 * discussion text until the expected state appears, because server replies arrive on other
 * threads. The helpers pick and lastDialog reach into a ChatCanvas's chatDialogs. pick selects an
 * entry by pressing on its middle, and lastDialog reads the colour or font of the newest entry.
 */
package jdc.Chat.client;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.List;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import org.junit.Test;

import jdc.Chat.server.ForumServer;

/**
 * The chat jobs over sockets, through ChatClient as the applet viewer starts it.
 */
public class ChatClientTest extends ChatHarness {

    @Test
    public void signInRefusesAnEmptyNameAndCleansTheName() throws Exception {
        ChatClient applet = client();
        // Connect with the name field still empty must not sign in; the assertion two lines down
        // checks that no controls window appeared.
        click(button(applet, ChatClient.CONNECT_FORUM_TXT));
        type(find(applet, TextField.class, 0), "al(ice)");
        assertFalse(showing("Discussion Forum Controls"));
        // The second click signs in with the parenthesised name. The message window shows the name
        // with the parentheses removed, and controls() finds the window under the cleaned name.
        click(button(applet, ChatClient.CONNECT_FORUM_TXT));
        assertTrue(labels(window("Login Name Message")).contains("Login name al(ice) changed to alice"));
        // A default sign-in reaches the server through a socket link, not HTTP.
        assertTrue(controls("alice").chnlMgrLink instanceof CSockChnlMgrLink);

        // A UserId parameter fills in the name, which shows up as a label, so one Connect click is
        // enough to sign in.
        ChatClient bob = client("UserId=bob");
        assertTrue(labels(bob).contains("bob"));
        click(button(bob, ChatClient.CONNECT_FORUM_TXT));
        controls("bob");
    }

    @Test
    public void duplicateNameGivesServerError() throws Exception {
        // The second sign-in uses a name that is still connected, so the server refuses it.
        signIn("alice");
        signIn("alice");
        assertTrue(labels(window("Server Error")).contains("duplicate name"));
    }

    @Test
    public void noServerGivesServerConnectionError() throws Exception {
        // With the server stopped before any click, the connect attempt fails and the client
        // reports it in its own error window.
        server.stop();
        click(button(client("UserId=alice"), ChatClient.CONNECT_FORUM_TXT));
        assertTrue(labels(window("Server Connection Error")).contains("probably no server"));
        assertFalse(showing("Discussion Forum Controls"));
    }

    @Test
    public void administratorSignInChecksThePassword() throws Exception {
        // Because UserId supplies the name, the first text field found is the password field that
        // promptForPasswd adds.
        ChatClient applet = client("UserId=root", "promptForPasswd=true");
        TextField passwd = find(applet, TextField.class, 0);
        click(button(applet, ChatClient.CONNECT_FORUM_TXT));
        type(passwd, "wrong");
        click(button(applet, ChatClient.CONNECT_FORUM_TXT));
        // The server reports the wrong password and the user stays signed out. The correct
        // password then gives controls with the administrator buttons.
        assertTrue(labels(window("Server Error")).contains("Invalid administrative password"));
        assertFalse(showing("Discussion Forum Controls"));
        type(passwd, ADMIN_PASSWORD);
        click(button(applet, ChatClient.CONNECT_FORUM_TXT));
        ChatControls cc = controls("root");
        // button() waits for each administrator-only button to be visible, so a missing one makes
        // the test time out.
        button(cc, "WALL");
        button(cc, "Become Moderator");
        button(cc, "Become Guest");
    }

    @Test
    public void selectingAForumShowsItsUsers() throws Exception {
        // The creator's window is not used; the forum only has to exist with one member.
        create(signIn("alice"), "Lobby", false);
        ChatControls bob = signIn("bob");
        List forums = find(bob.chatRmList, List.class, 0);
        // The forum list is filled asynchronously from the server, so the test polls before
        // selecting.
        waitFor(() -> indexOf(forums, "Lobby") == 0);
        select(forums, "Lobby");
        waitFor(() -> labels(bob.userList).contains("Users:  1"));
        assertTrue(labels(bob.userList).contains("Forum:  Lobby"));
        // The regex requires a word character right after "Created: ", so the creation time must
        // be filled in. (?s) lets .* cross the newlines that labels() inserts.
        assertTrue(labels(bob.userList).matches("(?s).*Created: \\w.*"));
        List users = find(bob.userList, List.class, 0);
        assertEquals("alice", users.getItem(0));
        // A DESELECTED event must empty the member list and reset the forum label to <None>.
        dispatch(new ItemEvent(forums, ItemEvent.ITEM_STATE_CHANGED, 0, ItemEvent.DESELECTED));
        assertEquals(0, users.getItemCount());
        assertTrue(labels(bob.userList).contains("Forum:   <None>"));
    }

    @Test
    public void createForumCleansItsNameAndRefusesAnExistingOne() throws Exception {
        ChatControls alice = signIn("alice");
        // Forum names lose their parentheses too. create() looks for the window under the cleaned
        // name.
        ChnlDiscussion panel = create(alice, "Pa(nel)", true);
        assertTrue(labels(window("Forum Name Message")).contains("Forum name Pa(nel) changed to Panel"));
        assertEquals("Discussion Forum:  Panel (Moderated)", panel.getTitle());
        window("Moderator View: Forum Panel");
        // Moderated forums are listed with the "(M)  " prefix, with two spaces, which is the exact
        // text join() strips.
        waitFor(() -> indexOf(find(alice.chatRmList, List.class, 0), "(M)  Panel") == 0);

        // Creating a forum with the cleaned name again must fail, and the creation window stays
        // open for another try.
        click(button(alice, "Create"));
        ChnlCreation creation = (ChnlCreation) window("Create Room");
        type(find(creation, TextField.class, 0), "Panel");
        click(button(creation, "Create"));
        assertTrue(labels(window("Forum Creation Error")).contains("already exists"));
        assertTrue(creation.isShowing());
    }

    @Test
    public void joinNeedsASelectionAndRaisesAnOpenForum() throws Exception {
        ChnlDiscussion aliceLobby = create(signIn("alice"), "Lobby", false);
        ChatControls bob = signIn("bob");
        // Join with no forum selected opens an error window instead of a forum.
        click(button(bob, "Join"));
        assertTrue(labels(window("Forum Selection Error")).contains("Make a forum selection first"));
        ChnlDiscussion lobby = join(bob, "Lobby", "Join");
        assertEquals("Discussion Forum:  Lobby (Unmoderated)", lobby.getTitle());
        // With the window hidden, a double-click on the list item (an ActionEvent on the List)
        // must show the same window again, not open a second one.
        lobby.hide();
        List forums = find(bob.chatRmList, List.class, 0);
        dispatch(new ActionEvent(forums, ActionEvent.ACTION_PERFORMED, "Lobby"));
        assertTrue(lobby.isShowing());
        assertEquals(1, countForumWindows(bob));

        // Joining a forum the server does not know must open no window. The call runs on the event
        // thread, like the UI code that calls it.
        onEventThread(() -> bob.chatRmList.joinRoom("Nowhere", ChnlDiscussion.USER_IN_UNMODERATED_ROOM));
        assertEquals(1, countForumWindows(bob));

        // Closes the server's listening socket on the forum's own port, read from the creator's
        // socket link as roomPortNum. The forum is still listed, yet a later join opens no window.
        closeServerSockets((Integer) field(aliceLobby.channelLink, CSockChannelLink.class, "roomPortNum"), ServerSocket.class);
        ChatControls carol = signIn("carol");
        List carolForums = find(carol.chatRmList, List.class, 0);
        waitFor(() -> indexOf(carolForums, "Lobby") >= 0);
        select(carolForums, "Lobby");
        click(button(carol, "Join"));
        assertEquals(0, countForumWindows(carol));
    }

    @Test
    public void discussionReachesEveryMember() throws Exception {
        ChnlDiscussion alice = create(signIn("alice"), "Lobby", false);
        ChnlDiscussion bob = join(signIn("bob"), "Lobby", "Join");
        // The creator's window updates its member count when the second user joins.
        waitFor(() -> labels(alice).contains("Users:  2"));
        assertEquals(2, userList(alice).getItemCount());

        // Typing only sets the text; the ActionEvent is what pressing Enter in the field sends.
        type(find(alice, TextField.class, 0), "hello bob");
        dispatch(new ActionEvent(find(alice, TextField.class, 0), ActionEvent.ACTION_PERFORMED, "hello bob"));
        click(button(bob, ChnlDiscussion.COMPOSE_MULTI_LINE_STR));
        compose("Compose MultiLine for forum: Lobby", "line one\nline two", "Send to Forum");
        // Each entry shows the sender's name on one line and then its text lines, so the
        // multi-line message keeps its newline.
        waitForText(alice, "bob\nline one\nline two\n");
        waitForText(bob, "alice\nhello bob\n");

        // A member who joins later receives the earlier entries in order, separated by a blank
        // line.
        ChnlDiscussion carol = join(signIn("carol"), "Lobby", "Join");
        waitForText(carol, "alice\nhello bob\n\nbob\nline one\nline two\n");

        // Switching to the unformatted view swaps the button's label, and waiting for "Show
        // Formatted" proves the swap.
        click(button(carol, "Show UnFormatted"));
        button(carol, "Show Formatted");
        click(button(carol, ChnlDiscussion.HIDE_USERS_STR));
        assertFalse(userList(carol).isShowing());
        click(button(carol, ChnlDiscussion.SHOW_USERS_STR));
        assertTrue(userList(carol).isShowing());
    }

    @Test
    public void privateMessageReachesTheSelectedMemberOnly() throws Exception {
        ChnlDiscussion alice = create(signIn("alice"), "Lobby", false);
        ChnlDiscussion bob = join(signIn("bob"), "Lobby", "Join");
        ChnlDiscussion carol = join(signIn("carol"), "Lobby", "Join");
        waitFor(() -> userList(alice).getItemCount() == 3);
        // A private message with no member selected opens an error window.
        click(button(alice, ChnlDiscussion.PVT_MSG_STR));
        assertTrue(labels(window("User Selection Error")).contains("Make a user selection first"));
        select(userList(alice), "bob");
        click(button(alice, ChnlDiscussion.PVT_MSG_STR));
        // The composer's send button names the chosen recipient.
        compose("Private Message in forum: Lobby", "psst", "Send Private Message to bob");
        // The later public message gives the third member something to wait for before the private
        // text is checked as absent from the others.
        type(find(alice, TextField.class, 0), "to all");
        click(button(alice, ChnlDiscussion.SUBMIT_INPUT_STR));
        waitForText(carol, "to all");
        waitForText(bob, "alice\n(Private) psst\n");
        assertFalse(discussion(carol).contains("psst"));
        assertFalse(discussion(alice).contains("psst"));
    }

    @Test
    public void moderatorSendsOrDeletesQuestions() throws Exception {
        ChnlDiscussion panel = create(signIn("root", "promptForPasswd=true"), "Panel", true);
        ChnlDiscussion bob = join(signIn("bob"), "(M)  Panel", "Join");
        // Questions go to the moderator's queue, not into the forum.
        click(button(bob, ChnlDiscussion.COMPOSE_QUESTIONS_STR));
        compose("Compose Question for forum: Panel", "First?", "Send to Moderator");
        click(button(bob, ChnlDiscussion.COMPOSE_QUESTIONS_STR));
        compose("Compose Question for forum: Panel", "Second?", "Send to Moderator");

        ModeratorView view = (ModeratorView) window("Moderator View: Forum Panel");
        ChatCanvas questions = find(view, ChatCanvas.class, 0);
        // The moderator view's canvas holds one ChatDialog for each pending question.
        waitFor(() -> questions.chatDialogs.size() == 2);
        pick(questions, 0);
        // The lower edge (lry) of the first entry is recorded so the test can check that the
        // remaining question moves into that slot after the first is sent.
        int top = ((ChatDialog) questions.chatDialogs.elementAt(0)).lry;
        click(button(view, ModeratorView.SEND_TO_ROOM_STR));
        waitForText(bob, "bob\nFirst?\n");
        // A question the moderator forwards is drawn in blue.
        assertEquals(Color.blue, lastDialog(bob).color);
        waitFor(() -> questions.chatDialogs.size() == 1);
        ChatDialog left = (ChatDialog) questions.chatDialogs.elementAt(0);
        waitFor(() -> left.lry == top);
        pick(questions, 0);
        // Deleting removes the second question from the queue, and it never reaches the forum.
        click(button(view, ModeratorView.DELETE_STR));
        waitFor(() -> questions.chatDialogs.isEmpty());
        assertFalse(discussion(panel).contains("Second?"));

        // The server reports a bad question number and the client prints it on System.out, so the
        // output is captured and System.out is restored in finally.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            panel.channelLink.deleteQuestion(99);
            waitFor(() -> out.toString().contains("@@ Error from moderated room command: No question number 99"));
        } finally {
            System.setOut(console);
        }
    }

    /**
     * Selects the n-th entry by pressing the mouse at x 100 and at the vertical middle of its box,
     * after layout has given it height (lry above uly). For example, uly 10 and lry 30 press at y
     * 20.
     */
    static void pick(ChatCanvas canvas, int n) throws Exception {
        ChatDialog cd = (ChatDialog) canvas.chatDialogs.elementAt(n);
        waitFor(() -> cd.lry > cd.uly);
        dispatch(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, 100, (cd.uly + cd.lry) / 2, 1, false));
        assertTrue(cd.selected);
    }

    /**
     * Returns the newest entry on a forum's formatted canvas; its colour and font show how the
     * message was sent.
     */
    static ChatDialog lastDialog(ChnlDiscussion cd) {
        ChatCanvas canvas = find(cd.chatBoard, ChatCanvas.class, 0);
        return (ChatDialog) canvas.chatDialogs.lastElement();
    }

    @Test
    public void moderatorInvitesAndUninvitesAGuest() throws Exception {
        ChnlDiscussion panel = create(signIn("root", "promptForPasswd=true"), "Panel", true);
        ChnlDiscussion bob = join(signIn("bob"), "(M)  Panel", "Join");
        waitFor(() -> indexOf(userList(panel), "bob") >= 0);
        select(userList(panel), "bob");
        // Inviting the selected member makes them a guest. They get an alert in their own window,
        // and booth-talk buttons.
        click(button(panel, ChnlDiscussion.INVITE_GUEST_STR));
        assertTrue(labels(window("Guest Alert")).contains("You are now a guest"));
        click(button(bob, ChnlDiscussion.BOOTH_TALK_STR));
        compose("Boothtalk for forum: Panel", "my answer", "Send to Booth");
        // Booth talk shows in bold with a "(Booth Talk)" prefix.
        waitForText(panel, "bob\n(Booth Talk) my answer\n");
        assertEquals(Font.BOLD, lastDialog(panel).font.getStyle());
        // End of answer posts a fixed booth-talk line.
        click(button(bob, ChnlDiscussion.END_OF_ANSWER_STR));
        waitForText(panel, "(Booth Talk) Done with current question");

        // Guests are listed with a "(G)  " prefix, so the uninvite selects that form of the name.
        waitFor(() -> indexOf(userList(panel), "(G)  bob") >= 0);
        select(userList(panel), "(G)  bob");
        click(button(panel, ChnlDiscussion.UNINVITE_GUEST_STR));
        // After the uninvite the question button is back, and findButton, which does not wait,
        // confirms that booth talk is gone.
        button(bob, ChnlDiscussion.COMPOSE_QUESTIONS_STR);
        assertNull(findButton(bob, ChnlDiscussion.BOOTH_TALK_STR));
    }

    @Test
    public void administratorBecomesModeratorOrGuest() throws Exception {
        ChatControls alice = signIn("alice");
        create(alice, "Lobby", false);
        create(alice, "Panel", true);
        ChatControls root = signIn("root", "promptForPasswd=true");
        waitFor(() -> indexOf(find(root.chatRmList, List.class, 0), "Lobby") >= 0);
        select(find(root.chatRmList, List.class, 0), "Lobby");
        // With an unmoderated forum selected, Become Guest opens no window.
        click(button(root, "Become Guest"));
        assertEquals(0, countForumWindows(root));
        // Become Moderator on an unmoderated forum makes it moderated and gives the administrator
        // the moderator buttons and view.
        ChnlDiscussion lobby = join(root, "Lobby", "Become Moderator");
        assertEquals("Discussion Forum:  Lobby (Moderated)", lobby.getTitle());
        button(lobby, ChnlDiscussion.INVITE_GUEST_STR);
        window("Moderator View: Forum Lobby");
        // Become Guest on a moderated forum joins it as a guest, listed with the (G) prefix.
        ChnlDiscussion panel = join(root, "(M)  Panel", "Become Guest");
        button(panel, ChnlDiscussion.END_OF_ANSWER_STR);
        waitFor(() -> indexOf(userList(panel), "(G)  root") >= 0);
    }

    @Test
    public void forumFollowsItsModerators() throws Exception {
        ChatControls bobControls = signIn("bob");
        List forums = find(bobControls.chatRmList, List.class, 0);
        ChnlDiscussion bob = create(bobControls, "Lobby", false);
        ChnlDiscussion root = join(signIn("root", "promptForPasswd=true"), "Lobby", "Become Moderator");
        // When a moderator arrives, the creator's forum becomes moderated, its list entry gains
        // the (M) prefix and plain members get the question button.
        waitFor(() -> bob.getTitle().equals("Discussion Forum:  Lobby (Moderated)"));
        waitFor(() -> indexOf(forums, "(M)  Lobby") >= 0);
        button(bob, ChnlDiscussion.COMPOSE_QUESTIONS_STR);
        // When the only moderator signs off, the forum turns unmoderated again, the submit button
        // returns and only the creator is left.
        click(button(root, ChnlDiscussion.SIGNOFF_STR));
        click(button(window("Confirm Forum Disconnect"), "Yes"));
        waitFor(() -> bob.getTitle().equals("Discussion Forum:  Lobby (Unmoderated)"));
        button(bob, ChnlDiscussion.SUBMIT_INPUT_STR);
        waitFor(() -> indexOf(forums, "Lobby") >= 0);
        waitFor(() -> labels(bob).contains("Users:  1"));
    }

    @Test
    public void wallReachesEveryForum() throws Exception {
        ChnlDiscussion lobby = create(signIn("alice"), "Lobby", false);
        ChnlDiscussion other = create(signIn("bob"), "Other", false);
        ChatControls root = signIn("root", "promptForPasswd=true");
        // A WALL message reaches every forum with a "(WALL)" prefix, drawn in red.
        click(button(root, "WALL"));
        compose("WALL Message", "server going down", "WARN ALL");
        waitForText(lobby, "root\n(WALL) server going down\n");
        waitForText(other, "root\n(WALL) server going down\n");
        assertEquals(Color.red, lastDialog(other).color);
    }

    @Test
    public void signoffAsksModeratorsToConfirm() throws Exception {
        ChnlDiscussion panel = create(signIn("root", "promptForPasswd=true"), "Panel", true);
        ChnlDiscussion bob = join(signIn("bob"), "(M)  Panel", "Join");
        waitFor(() -> labels(panel).contains("Users:  2"));
        // A plain member signs off at once, without a confirm window.
        click(button(bob, ChnlDiscussion.SIGNOFF_STR));
        assertFalse(bob.isDisplayable());
        waitFor(() -> labels(panel).contains("Users:  1"));
        // A moderator must confirm. No keeps the forum open; Yes closes it together with its
        // moderator view.
        click(button(panel, ChnlDiscussion.SIGNOFF_STR));
        click(button(window("Confirm Forum Disconnect"), "No"));
        assertTrue(panel.isShowing());
        click(button(panel, ChnlDiscussion.SIGNOFF_STR));
        click(button(window("Confirm Forum Disconnect"), "Yes"));
        assertFalse(panel.isDisplayable());
        assertFalse(showing("Moderator View"));
    }

    @Test
    public void disconnectClosesEveryWindowAndAllowsANewConnection() throws Exception {
        ChatControls alice = signIn("alice");
        ChnlDiscussion lobby = create(alice, "Lobby", false);
        // Disconnect asks first. Yes disposes the controls and every forum window, and Connect on
        // the same applet then opens new controls.
        click(button(alice, "Disconnect"));
        click(button(window("Confirm Disconnect"), "No"));
        assertTrue(alice.isShowing());
        click(button(alice, "Disconnect"));
        click(button(window("Confirm Disconnect"), "Yes"));
        assertFalse(alice.isDisplayable() || lobby.isDisplayable());
        click(button(alice.applet, ChatClient.CONNECT_FORUM_TXT));
        assertNotSame(alice, controls("alice"));
    }

    @Test
    public void lostServerClosesEveryWindow() throws Exception {
        ChatControls alice = signIn("alice");
        ChnlDiscussion lobby = create(alice, "Lobby", false);
        // Once the server is stopped, moving pingedTime back by 200 and interrupting the controls'
        // thr lets it find the server silent without waiting out its normal interval.
        server.stop();
        alice.pingedTime -= 200;
        ((Thread) field(alice, ChatControls.class, "thr")).interrupt();
        assertTrue(labels(window("Server Connection Error")).contains("Probably the Forum Server is down"));
        waitFor(() -> !alice.isDisplayable() && !lobby.isDisplayable());

        // A new server on the same ports lets the same applet sign in again.
        server = new ForumServer(ADMIN_PASSWORD, sockPort, httpPort);
        server.start();
        click(button(alice.applet, ChatClient.CONNECT_FORUM_TXT));
        assertNotSame(alice, controls("alice"));
    }
}
