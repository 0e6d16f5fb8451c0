/*
 * Produces numeric one-time passwords. A hex key and a hex moving factor are turned into bytes,
 * and HMAC-SHA512 is computed over the 8-byte factor. A 4-byte window of the hash, chosen by its
 * last byte, gives 31 bits that are reduced to the requested number of digits. generateSixDigitOtp
 * wraps generateOtp for 6 digits and turns any failure into an empty string, and computeHmac makes
 * the JCE call.
 */
package app.otp.util;

import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class OtpGenerator
{
    public static Random random = new Random();

    static final private int[] DIGIT_MODULI = {
            1,
            10,
            100,
            1000,
            10000,
            100000,
            1000000,
            10000000,
            100000000};

    /**
     * Generates a one-time password from the specified input parameters
     * using HmacSHA512.
     *
     * @param keyStr
     *            The key string
     * @param movingFactor
     *            the pseudo-random input string
     * @param digits
     *            specifies the number of digits in the generated OTP
     * @return the one-time password
     *
     */
    static public String generateOtp(String keyStr, String movingFactor, String digits) {
        // Integer.decode also accepts a 0x or # prefix; values above 8 index past DIGIT_MODULI and
        // throw.
        int digint = Integer.decode(digits);
        byte[] bKeyStr;
        byte[] msg = new byte[8];
        int mFactorLen = movingFactor.length();

        if (mFactorLen > 0) {
            byte[] msgTemp = new BigInteger(movingFactor, 16).toByteArray();
            // BigInteger adds a leading zero sign byte when the top bit is set, so
            // "FFFFFFFFFFFFFFFF" gives 9 bytes and the first is skipped.
            if (msgTemp.length == 9) {
                int pos = 0;
                for (int m = 0; (m < 8) && (m < msgTemp.length); m++) {
                    msg[m] = msgTemp[++pos];
                }
            } else {
                // Shorter values are right-aligned into the 8-byte big-endian message, so "1A"
                // becomes seven zero bytes followed by 0x1A; an empty factor leaves msg all zero.
                for (int m = 0; (m < 8) && (m < msgTemp.length); m++) {
                    int p = m + (8 - msgTemp.length);
                    msg[p] = msgTemp[m];
                }
            }
        }

        bKeyStr = new BigInteger(keyStr, 16).toByteArray();

        byte[] hash = null;

        // The same sign byte is dropped from the key so that the HMAC key is the plain magnitude;
        // leading "00" pairs in the hex are already lost inside BigInteger.
        if (bKeyStr[0] == 0) {
            byte[] newarray = new byte[bKeyStr.length - 1];
            for (int i = 0; i < newarray.length; i++) {
                newarray[i] = bKeyStr[i + 1];
            }
            hash = computeHmac("HmacSHA512", newarray, msg);
        } else {
            hash = computeHmac("HmacSHA512", bKeyStr, msg);
        }

        // put selected bytes into result int
        int offset = hash[hash.length - 1] & 0xf;

        // The low nibble of the last hash byte gives an offset of 0..15, so bytes offset..offset+3
        // stay inside the 64-byte result; masking the top bit with 0x7f keeps binary non-negative.
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);

        // The value is reduced modulo a power of ten, so binary 1234567890 with 6 digits gives
        // 567890.
        int otp = binary % DIGIT_MODULI[digint];

        String result = Integer.toString(otp);
        // The result is left-padded with zeros, so otp 4321 with 6 digits becomes "004321".
        while (result.length() < digint) {
            result = "0" + result;
        }
        return result;
    }

    /**
     * Generates a 6-digit one-time password from the specified input parameters.
     *
     * @param seedKeyStr
     *            The key string
     * @param movingFactor
     *            the pseudo-random input string
     * @return the 6-digit one-time password, or an empty string on error
     *
     */
    static public String generateSixDigitOtp(String seedKeyStr, String movingFactor) {
        String otp = "";
        try {
            otp = generateOtp(seedKeyStr, movingFactor, "6") ;

        } catch (Exception nsae) {
            // Any exception, such as a bad hex string, is printed and the empty string is
            // returned.
            System.out.println("Error : " + nsae);
        }
        return otp;
    }

    /**
     * This method uses the JCE to provide the crypto algorithm.
     * HMAC computes a Hashed Message Authentication Code with the
     * crypto hash algorithm as a parameter.
     *
     * @param algorithm   the MAC algorithm to use
     * (e.g. HmacSHA512)
     * @param keyBytes    the bytes to use for the HMAC key
     * @param text        the message or text to be authenticated.
     */
    public static byte[] computeHmac(String algorithm, byte[] keyBytes, byte[] text) {
        try {
            Mac hmac = Mac.getInstance(algorithm);
            Key theKey = new SecretKeySpec(keyBytes, "RAW");
            hmac.init(theKey);
            return hmac.doFinal(text);
        } catch (GeneralSecurityException gse) {
            // Checked JCE failures, such as an unknown algorithm name, are wrapped in an unchecked
            // exception so that callers need no throws clause.
            throw new UndeclaredThrowableException(gse);
        }
    }
}
