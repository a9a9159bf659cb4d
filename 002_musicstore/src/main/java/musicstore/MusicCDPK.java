/*
 * Key object for a music CD: one public upc string decides equality and hashing.
 */
package musicstore;

import java.io.Serializable;

public class MusicCDPK implements Serializable {
    public String upc;

    public MusicCDPK() {}

    @Override
    public boolean equals(Object object) {
        // Two keys whose upc is null count as equal; null or non-key arguments give false.
        if((object != null) && (object instanceof MusicCDPK))
            return (this.upc == null) ? (((MusicCDPK) object).upc == null) : this.upc.equals(((MusicCDPK) object).upc);
        else return false;
    }

    @Override
    public int hashCode() {
        // A null upc hashes to 0, matching equals treating null upcs as equal.
        return (this.upc == null) ? 0 : this.upc.hashCode();
    }
}
