/*
 * Pairs a byte buffer with a separate length; nothing here ties length to data.length.
 */
package app.card;

public final class RawPacket {
    public byte[] data;
    public int length;
}
