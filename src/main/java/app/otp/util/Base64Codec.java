/*
 * Converts between bytes and standard Base64 text that uses '+', '/' and '=' padding. A static
 * block builds the 64-character alphabet and a 128-entry reverse table once. encode and decode
 * work on arrays with offsets, and decodeString strips whitespace before calling decode.
 * encodeChunked and encodeMime split the output into lines that each end in a line break.
 * KeyCipher pairs encodeMime with decodeString, so the breaks added on encoding are removed again
 * before decoding.
 */
package app.otp.util;

public class Base64Codec {
    private static final String LINE_SEPARATOR;

    /**
     * lookup table for converting base64 characters to value in range 0..63
     */
    private static final byte[] DECODE_TABLE;

    /**
     * lookup table for converting 6-bit positive integers to base64 characters
     */
    private static final char[] ALPHABET = new char[64];

    static {
        LINE_SEPARATOR = System.getProperty("line.separator");

        int i;
        // build translate valueToChar table only once.
        // 0..25 -> 'A'..'Z'
        for (i = 0; i <= 25; i++) {
            ALPHABET[i] = (char) ('A' + i);
        }
        // 26..51 -> 'a'..'z'
        for (i = 0; i <= 25; i++) {
            ALPHABET[i + 26] = (char) ('a' + i);
        }
        // 52..61 -> '0'..'9'
        for (i = 0; i <= 9; i++) {
            ALPHABET[i + 52] = (char) ('0' + i);
        }
        ALPHABET[62] = '+';
        ALPHABET[63] = '/';



        // build charToValue translate table only once.
        DECODE_TABLE = new byte[128];
        for (i = 0; i < DECODE_TABLE.length; i++) {
            // Every ASCII code outside the alphabet, '=' included, maps to 0xff, which reads as -1
            // once stored in a byte; decode treats any negative entry as an illegal character.
            DECODE_TABLE[i] = (byte) 0xff;
        }
        for (i = 0; i < 64; i++) {
            DECODE_TABLE[ALPHABET[i]] = (byte) i;
        }
    }

    /**
     * Decode from char[] to byte[].
     * byte[] returned will be exactly the length of the actual data represented.
     */
    public static byte[] decode(char[] sChar, int sOff, int sLen) {

        // Check special case
        int sLen2 = sLen;
        // The length is counted after whitespace removal but before padding is dropped, so "TWE="
        // (4) passes and "TWE" (3) is rejected.
        if (sLen2 % 4 != 0) {
            throw new IllegalArgumentException(
                    "Length of Base64 encoded input string is not a multiple of 4.");
        }

        // Ignore '=' padding in base64 string
        while (sLen2 > 0 && sChar[sOff + sLen2 - 1] == '=') {
            sLen2--;
        }

        // Find dlen, the length of the decoded data
        final int dLen = (sLen2 * 3) / 4;

        // Decode groups of 4 characters into up to 3 bytes.
        byte[] dArr = new byte[dLen];
        // Each 4 characters carry 3 bytes; for "TWE=" padding removal leaves sLen2 = 3, so dLen =
        // 9 / 4 = 2.
        int endIdx = sOff + sLen2;
        int sChIdx = sOff;

        for (int dIdx = 0; sChIdx < endIdx; ) {
            // Decode the current 4 bytes that corresponds to 3 unencoded bytes
            char sL1 = sChar[sChIdx++];
            char sL2 = sChar[sChIdx++];
            // In a short final group the missing characters are read as 'A' (value 0), and the
            // dIdx < dLen checks below drop the extra bytes this produces.
            char sH1 = sChIdx < endIdx ? sChar[sChIdx++] : 'A';
            char sH2 = sChIdx < endIdx ? sChar[sChIdx++] : 'A';

            // This is checked before indexing because DECODE_TABLE only covers codes 0..127.
            if (sL1 > 127 || sL2 > 127 || sH1 > 127 || sH2 > 127) {
                throw new IllegalArgumentException(
                        "Illegal character in Base64 encoded data.");
            }

            int bL1 = DECODE_TABLE[sL1];
            int bL2 = DECODE_TABLE[sL2];
            int bH1 = DECODE_TABLE[sH1];
            int bH2 = DECODE_TABLE[sH2];

            if (bL1 < 0 || bL2 < 0 || bH1 < 0 || bH2 < 0) {
                throw new IllegalArgumentException(
                        "Illegal character in Base64 encoded data.");
            } else {
                // Decode 4 bytes into 3 bytes
                int b1 = (bL1 << 2) | (bL2 >>> 4);
                // b1 takes all 6 bits of the first value and the top 2 of the second; b2 takes the
                // low 4 of the second and the top 4 of the third; b3 takes the low 2 of the third
                // and all of the fourth.
                int b2 = ((bL2 & 0xf) << 4) | (bH1 >>> 2);
                int b3 = ((bH1 & 3) << 6) | bH2;

                // The writes stop at dLen, so a final group with one '=' yields 2 bytes and a
                // group with two '=' yields 1.
                if (dIdx < dLen) {
                    //noinspection ConstantConditions
                    dArr[dIdx++] = (byte) b1;
                }
                if (dIdx < dLen) {
                    //noinspection ConstantConditions
                    dArr[dIdx++] = (byte) b2;
                }
                if (dIdx < dLen) {
                    //noinspection ConstantConditions
                    dArr[dIdx++] = (byte) b3;
                }

            }

        }
        return dArr;
    }

    /**
     * decode String to byte[].
     * Space, carriage return, newline and tab characters are skipped before decoding.
     */
    public static byte[] decodeString(String s) {
        // convert to char[]
        char workBuffer[] = new char[s.length()];
        // index to workBuffer
        int wbIdx = 0;
        // index as we walk through the source string.
        int sIdx = 0;

        for (; sIdx < s.length(); sIdx++) {
            char c = s.charAt(sIdx);
            if (c != ' ' && c != '\r' && c != '\n' && c != '\t') {
                // Only the first wbIdx entries are filled and passed on, so whitespace never
                // counts toward the multiple-of-4 rule.
                workBuffer[wbIdx] = c;
                wbIdx++;
            }
        }

        return decode(workBuffer, 0, wbIdx);
    }

    /**
     * encode from byte[] to char[]
     */
    public static char[] encode(byte[] dArr, int dOff, int dLen) {
        int endIdx = dOff + dLen;

        // Number of significant (non-padding) characters of the encoded data
        int sLen = (4 * dLen + 2) / 3;
        // sLen counts the significant characters, and the array is rounded up to whole 4-character
        // groups. For dLen = 4, sLen = 18 / 3 = 6 and the array holds 8, so the last two slots
        // become '='.
        char[] sArr = new char[((dLen + 2) / 3) * 4];

        for (int dIdx = dOff, sIdx = 0; dIdx < endIdx; ) {
            // Encode 3 bytes into 4 encoded characters
            // Byte 1 -> H1
            int i = 0xff & dArr[dIdx++];
            int h1 = i >>> 2;
            // Byte 1 -> H2
            int h2;

            if (dIdx < endIdx) {
                h2 = (i & 0x3) << 4;
                i = 0xff & dArr[dIdx++];
                // Byte 2 -> H2
                h2 |= (i >>> 4);
                // Byte 2 -> H3
                i = (i & 0xf) << 2;
            } else {
                // Last byte
                h2 = (i & 0x3) << 4;
                i = 0;
            }

            int h3;
            int h4;

            if (dIdx < endIdx) {
                // Byte 3 -> H3, H4
                int b3 = 0xff & dArr[dIdx++];
                h3 = i | b3 >>> 6;
                h4 = 0x3f & b3;
            } else {
                h3 = i;
                h4 = 0;
            }

            // Write out 4 encoded characters
            //noinspection ConstantConditions
            sArr[sIdx++] = ALPHABET[h1];
            //noinspection ConstantConditions
            sArr[sIdx++] = ALPHABET[h2];
            // Padding is chosen by output position against sLen; sIdx counts from 0 whatever dOff
            // is.
            sArr[sIdx] = sIdx < sLen ? ALPHABET[h3] : '=';
            sIdx++;
            sArr[sIdx] = sIdx < sLen ? ALPHABET[h4] : '=';
            sIdx++;
        }

        return sArr;
    }
    public static String encodeMime(byte[] bytes) {
        return encodeChunked(bytes, 0, bytes.length, 76, LINE_SEPARATOR);
    }

    public static String encodeChunked(byte[] bytes, int ofs, int len, int maxLineLen, String linebreak) {
        // Bytes per line are three quarters of the line length, so 76 gives 57 bytes, which encode
        // to exactly 76 characters.
        int maxEncodedDataPerLine = maxLineLen * 3 / 4;
        if(maxEncodedDataPerLine <= 0) throw new IllegalArgumentException();
        int numChunks = (len + maxEncodedDataPerLine - 1) / maxEncodedDataPerLine;
        int encLen = (len + 2) / 3 * 4 + numChunks * linebreak.length();
        StringBuilder result = new StringBuilder(encLen);
        for(int i=0 ; i < len ; ) {
            int l = Math.min(len-i, maxEncodedDataPerLine);
            result.append(encode(bytes, ofs+i, l));
            // Every line, the last one included, ends with linebreak; an empty input gives an
            // empty string with no break.
            result.append(linebreak);
            i += l;
        }
        return result.toString();
    }
}
