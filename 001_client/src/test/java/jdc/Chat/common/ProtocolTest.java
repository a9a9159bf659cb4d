/*
 * Tests two parts of the chat protocol. The first test expects s_validateSCMessage to accept only
 * messages that start with a known server-to-client type, with or without fields after it. The
 * second test expects HttpEncodeDecode.encode output, used as a URL path, to decode back to the
 * exact message, as the server decodes it.
 */
package jdc.Chat.common;

import static org.junit.Assert.*;

import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class ProtocolTest {

    @Test
    public void onlyServerToClientMessageTypesAreValid() {
        assertTrue(Protocol.s_validateSCMessage("SC_ROOM_INFO_MSG\fforum\f1\fnow\fbob"));
        assertTrue(Protocol.s_validateSCMessage("SC_SIGNED_OFF_CHANNEL"));
        assertFalse(Protocol.s_validateSCMessage("SC_NO_SUCH_TYPE\fx"));
        assertFalse(Protocol.s_validateSCMessage("bob\fCS_GET_ROOMS_LIST"));
        assertFalse(Protocol.s_validateSCMessage("\fSC_PING_MSG"));
    }

    @Test
    public void encodedMessageSurvivesTheUrlPathAndServerDecoding() throws Exception {
        // Control characters, a space, %, +, ? and # are all in the message, so each must be
        // escaped in the path for the round trip to hold.
        String msg = "bob\fCS_USER_CHAT_TXT\fline one\bhttp://x/y 100% + ?#";
        URL url = new URL(new URL("http://localhost:10963/"), HttpEncodeDecode.encode(msg));
        // substring(1) drops the path's leading slash before decoding.
        String path = url.getPath().substring(1);
        assertEquals(msg, URLDecoder.decode(path, StandardCharsets.UTF_8));
    }
}
