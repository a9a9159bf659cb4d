/*
 * Checks the HTTP link alongside the socket one. Users on HTTP, whether chosen by the checkbox or
 * used because the socket port has no server, share a forum with socket users. A forum link that
 * keeps losing its connection starts a new thread, and its last thread ends once the session is
 * over. The user detail button shows an ID card from a WebServer on port 80, or an error.
 */
package jdc.Chat.client;

import static org.junit.Assert.*;

import java.awt.Checkbox;
import java.awt.TextField;
import java.net.Socket;
import java.net.URL;
import org.junit.Test;

import jdc.Chat.server.WebServer;

/**
 * Chat over HTTP beside sockets, and user details from the web server stand-in.
 */
public class HttpChatTest extends ChatHarness {

    @Test
    public void httpAndSocketUsersChatInOneForum() throws Exception {
        ChatControls alice = signInOverHttp("alice");
        // signInOverHttp ticks the first checkbox, which selects the HTTP link.
        assertTrue(alice.chnlMgrLink instanceof CHttpChnlMgrLink);
        ChnlDiscussion aliceLobby = create(alice, "Lobby", false);
        ChnlDiscussion bob = join(signIn("bob"), "Lobby", "Join");
        // With no listener on the given socket port, this client ends up on HTTP.
        ChatControls carol = signIn("carol", "serverSockMainPort=" + freePort());
        assertTrue(carol.chnlMgrLink instanceof CHttpChnlMgrLink);
        ChnlDiscussion carolLobby = join(carol, "Lobby", "Join");

        type(find(aliceLobby, TextField.class, 0), "from http");
        click(button(aliceLobby, ChnlDiscussion.SUBMIT_INPUT_STR));
        waitForText(bob, "alice\nfrom http\n");
        type(find(bob, TextField.class, 0), "from socket");
        click(button(bob, ChnlDiscussion.SUBMIT_INPUT_STR));
        waitForText(aliceLobby, "bob\nfrom socket\n");
        waitForText(carolLobby, "bob\nfrom socket\n");

        // The HTTP user's sign-off leaves two members, and that user can then disconnect and sign
        // in again.
        click(button(aliceLobby, ChnlDiscussion.SIGNOFF_STR));
        waitFor(() -> labels(bob).contains("Users:  2"));
        click(button(alice, "Disconnect"));
        click(button(window("Confirm Disconnect"), "Yes"));
        click(button(alice.applet, ChatClient.CONNECT_FORUM_TXT));
        assertNotSame(alice, controls("alice"));
    }

    ChatControls signInOverHttp(String name) throws Exception {
        ChatClient applet = client("UserId=" + name);
        // The checkbox is set before Connect so that the sign-in uses HTTP.
        find(applet, Checkbox.class, 0).setState(true);
        click(button(applet, ChatClient.CONNECT_FORUM_TXT));
        return controls(name);
    }

    @Test
    public void silentForumEndsTheSessionAndStopsItsReconnectedLink() throws Exception {
        ChatControls alice = signInOverHttp("alice");
        ChnlDiscussion lobby = create(alice, "Lobby", false);
        CChannelLink link = lobby.channelLink;
        // The client's sockets to the forum's HTTP port are closed over and over until thr
        // changes, which shows that the link opened a new thread after losing its connection.
        Thread first = link.thr;
        int port = ((URL) field(link, CHttpChannelLink.class, "baseUrl")).getPort();
        while (link.thr == first) {
            closeServerSockets(port, Socket.class);
            Thread.sleep(50);
        }

        // Moving pingedTime back by 200 and interrupting the controls' thr makes the session end
        // as if the server had gone silent.
        lobby.pingedTime -= 200;
        ((Thread) field(alice, ChatControls.class, "thr")).interrupt();
        assertTrue(labels(window("Server Connection Error")).contains("Probably the Forum Server is down"));
        waitFor(() -> !lobby.isDisplayable());
        Thread last = link.thr;
        // Sending a message answers the last thread's pending request, and that thread must then
        // exit instead of reconnecting.
        link.sendChatMsgToServer("wakes the waiting request");
        waitFor(() -> !last.isAlive());
    }

    @Test
    public void userDetailsShowTheIdCardOrAnError() throws Exception {
        // User details come from a web server on port 80, which is stopped in finally.
        WebServer web = new WebServer(80);
        web.start();
        try {
            ChnlDiscussion alice = create(signIn("alice"), "Lobby", false);
            join(signIn("bob"), "Lobby", "Join");
            join(signIn("carol"), "Lobby", "Join");
            waitFor(() -> userList(alice).getItemCount() == 3);
            select(userList(alice), "bob");
            click(button(alice, ChnlDiscussion.USER_DETAIL_STR));
            IdFrame card = (IdFrame) window("ID card");
            String[] fields = {"bob", "Bob Baker", "Baker Software", "bob@example.com",
                               "Moderates the Java forums", "http://www.example.com/bob"};
            for (String field : fields)
                assertTrue(field, labels(card).contains(field + "\n"));
            // The card's picture loads separately, so its width is polled.
            waitFor(() -> card.pic.getWidth(null) > 0);

            select(userList(alice), "carol");
            click(button(alice, ChnlDiscussion.USER_DETAIL_STR));
            // A user the web server has no details for gets an error window.
            assertTrue(labels(window("User Detail Error")).contains("Could not locate details for user carol"));
        } finally {
            web.stop();
        }
    }
}
