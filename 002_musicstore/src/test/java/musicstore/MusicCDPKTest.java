/*
 * Tests that MusicCDPK's equals and hashCode depend only on upc, including null. Keys with equal
 * upc values are equal, hash alike and find each other's HashMap entries, and a null upc hashes to
 * 0. A different upc, a String or null never equals a key.
 */
package musicstore;

import static org.junit.Assert.*;

import java.util.HashMap;
import org.junit.Test;

public class MusicCDPKTest {

    /**
     * Every lookup builds a fresh key, so map hits depend on equals and hashCode, not on object
     * identity.
     */
    static MusicCDPK key(String upc) {
        MusicCDPK key = new MusicCDPK();
        key.upc = upc;
        return key;
    }

    @Test
    public void keysWithEqualUpcsFindEachOtherInAHashMap() {
        HashMap<MusicCDPK, String> map = new HashMap<>();
        map.put(key("123"), "a");
        map.put(key(null), "none");
        assertEquals("a", map.get(key("123")));
        assertEquals("none", map.get(key(null)));
        assertNull(map.get(key("124")));
        assertEquals(key("123").hashCode(), key("123").hashCode());
    }

    @Test
    public void nullUpcEqualsOnlyNullUpc() {
        assertEquals(key(null), key(null));
        assertEquals(0, key(null).hashCode());
        assertNotEquals(key(null), key("123"));
        assertNotEquals(key("123"), key(null));
        assertNotEquals(key("123"), "123");
        assertNotEquals(key("123"), null);
    }
}
