/*
 * Turns raw BLE advertisement bytes into text identifiers and a battery level, and converts
 * between UUIDs, hex strings and byte arrays. parseNamespaceInstance reads fixed offsets.
 * parseIBeacon first walks length-prefixed structures to find its frame, then reads fixed offsets
 * relative to that frame. bytesToHex and concat are private helpers for parseNamespaceInstance.
 */
package net.pelvevik.android.ips;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

final class BeaconParser {

    private BeaconParser() {
    }

    /**
     * Indexed by nibble values 0 to 15 in bytesToHex, so it must hold at least 16 characters.
     */
    private static final char[] HEX_DIGITS = StringDecoder.decrypt("").toCharArray();

    public static String parseNamespaceInstance(byte[] advBytes) {
        // Bytes 2 to 11 become the hex namespace. copyOfRange zero-pads past the end, so arrays of
        // 12 to 17 bytes still parse, while fewer than 12 bytes throws.
        byte[] namespaceBytes = Arrays.copyOfRange(advBytes, 2, 12);
        // The six instance bytes get two leading zero bytes to fill a long, which is read
        // big-endian: 00 00 00 00 01 00 gives 256.
        byte[] instanceBytes = concat(new byte[]{0, 0}, Arrays.copyOf(Arrays.copyOfRange(advBytes, 12, 18), 6));
        String namespace = bytesToHex(namespaceBytes);
        long instance = ByteBuffer.wrap(instanceBytes).getLong();
        return namespace + StringDecoder.decrypt("") + instance;
    }

    public static String parseIBeacon(byte[] bytes) {
        boolean found = false;
        int startIndex = 0;
        try {
            // Each structure starts with a length byte, so a miss jumps length+1 bytes ahead; the
            // bound keeps the five compared bytes inside the array.
            while (!found && startIndex + 6 < bytes.length) {
                // The byte after the length must be 0xFF, followed by 0x4C, 0x00, 0x02, 0x15;
                // after the match startIndex points at the 16 UUID bytes.
                if (bytes[startIndex + 1] == -1 && bytes[startIndex + 2] == 76 && bytes[startIndex + 3] == 0 && bytes[startIndex + 4] == 2 && bytes[startIndex + 5] == 21) {
                    found = true;
                    startIndex += 6;
                } else {
                    startIndex = startIndex + (bytes[startIndex] & 0xFF) + 1;
                }
            }

            if (found) {
                // Major and minor are unsigned big-endian: bytes 0x01 0x02 give 256 + 2 = 258.
                // Reading byte startIndex+19 throws for a truncated frame, and the catch turns
                // that into null.
                int major = 256 * (bytes[startIndex + 16] & 255) + (bytes[startIndex + 17] & 255);
                int minor = 256 * (bytes[startIndex + 18] & 255) + (bytes[startIndex + 19] & 255);

                byte[] uuidBytes = Arrays.copyOfRange(bytes, startIndex, startIndex + 16);
                ByteBuffer bb = ByteBuffer.wrap(uuidBytes);
                // The 16 bytes are read as two big-endian longs, most significant half first.
                UUID uuid = new UUID(bb.getLong(), bb.getLong());
                return uuid.toString() + StringDecoder.decrypt("") + major + StringDecoder.decrypt("") + minor;
            } else {
                return null;
            }
        } catch (ArrayIndexOutOfBoundsException exc) {
            Log.e(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
        }
        return null;
    }

    public static byte[] uuidToBytes(UUID uuid) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

    public static byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        // Two hex characters make one byte: "0aFF" gives {10, -1}. An odd length throws
        // StringIndexOutOfBoundsException at the last charAt(i + 1).
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }

    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    private static byte[] concat(byte[] start, byte[] end) {
        byte[] r = Arrays.copyOf(start, start.length + end.length);
        System.arraycopy(end, 0, r, start.length, end.length);
        return r;
    }

    public static int parseLevel(byte[] mBytes) {
        int level = -1;

        // Only 31- or 62-byte records carry the level, at index 30. A 0, or a value above 100 such
        // as byte 0xFF read as 255, gives -1.
        if (mBytes.length == 31 || mBytes.length == 62) {
            level = mBytes[30] & 0xFF;
        }

        if (level > 0 && level <= 100) {
            return level;
        } else {
            return -1;
        }
    }
}
