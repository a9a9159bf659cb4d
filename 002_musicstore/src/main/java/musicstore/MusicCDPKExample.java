package musicstore;

import java.util.HashMap;

/**
 * Example: two keys with the same UPC find the same entry in a HashMap, and keys with no UPC
 * find each other too.
 */
public class MusicCDPKExample {
    public static void main(String[] args) {
        HashMap<MusicCDPK, String> titles = new HashMap<>();
        MusicCDPK stored = new MusicCDPK();
        stored.upc = "075678263927";
        titles.put(stored, "Stored under UPC 075678263927");
        titles.put(new MusicCDPK(), "Stored under no UPC");

        MusicCDPK lookup = new MusicCDPK();
        lookup.upc = "075678263927";
        System.out.println("Lookup by UPC 075678263927: " + titles.get(lookup));
        System.out.println("Lookup by no UPC: " + titles.get(new MusicCDPK()));
    }
}
