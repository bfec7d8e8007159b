/*
 * Checks which texture-compression folder Util picks from a bitmask of flags, and that the
 * long/byte conversion used for part headers round-trips.
 */
package proj.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtilTest {
    @Test
    public void compressFolderPrefersVendorFormatOverEtc1() {
        // Bit 1, 4 or 8 together with 2 picks its own folder, while 2 alone or 0 falls back to
        // "pkm".
        assertEquals("attic", Util.getCompress(1 | 2));
        assertEquals("dxt1", Util.getCompress(4 | 2));
        assertEquals("pvrtc", Util.getCompress(8 | 2));
        assertEquals("pkm", Util.getCompress(2));
        assertEquals("pkm", Util.getCompress(0));
    }

    @Test
    public void partitionHeaderLongsRoundTrip() {
        // The values cover a number above 32 bits, one with the sign bit set, and all ones.
        for (long v : new long[] {5_000_000_000L, 0x80FF00FF80FF00FFL, -1L})
            assertEquals(v, Util.byteToLong(Util.longToByte(v)));
    }
}
