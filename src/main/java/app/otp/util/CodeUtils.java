/*
 * Static helpers that the screens share: a check for a rooted device, a check for a stock
 * emulator, a format check for the two ten-digit codes, a four-character key fragment for each
 * part number, today's date as separate strings, and random letters and hex digits. The only state
 * is the one shared random generator, so the methods can be called in any order.
 */
package app.otp.util;

import android.os.Build;

import java.io.File;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Random;

public class CodeUtils {

    // Android's usual places for an su binary on a rooted device
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"};

    private static final String HEX_DIGITS = "0123456789ABCDEF";
    private static final String SALT_CHARS = "GHIJKLMNOPQRSTUVWXYZ";
    private static final int SALT_LENGTH = 3;

    /**
     * One generator serves every call. SecureRandom draws from a strong seed source, unlike a
     * plain Random.
     */
    private static final Random random = new SecureRandom();

    /**
     * True on a rooted device: an su binary in a system path, or a build signed with test keys.
     */
    public static boolean isDeviceBlocked() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        // Stops at the first su path that exists. When none is found, the loop falls through to
        // false.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the app runs in the stock emulator.
     */
    public static boolean isEnvironmentBlocked() {
        // Comparing from the constant side keeps a null Build.HARDWARE from throwing, so only the
        // fingerprint needs its own null check.
        return (Build.FINGERPRINT != null && Build.FINGERPRINT.startsWith("generic"))
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
    }

    public static boolean isValidBolCode(String code) {
        return isTenDigitCode(code);
    }

    public static boolean isValidSmsCode(String code) {
        return isTenDigitCode(code);
    }

    /**
     * Exactly ten decimal digits, not all zero: the two codes are multiplied and the product is
     * padded with zeros to twenty digits, which a zero product never reaches.
     */
    private static boolean isTenDigitCode(String code) {
        return code != null && code.matches("[0-9]{10}") && !code.matches("0+");
    }

    /**
     * A fixed four-character piece of the cipher key for each part number (1..33).
     */
    public static String keyPart(int part) {
        // Example: part 1 gives 46656 + 1297 = 47953, which is 1101 in base 36. Part 33 gives
        // 89457, written 1x0x and upper-cased to 1X0X. Every part from 1 to 33 stays within four
        // base-36 digits.
        return Integer.toString(46656 + part * 1297, 36).toUpperCase();
    }

    public static String getYear() {
        return String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
    }

    public static String getMonth() {
        // Calendar.MONTH counts from zero, so one is added. March gives 3, with no leading zero,
        // and getDay and getYear are unpadded too.
        return String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1);
    }

    public static String getDay() {
        return String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Random letters that hexadecimal never uses, so the device code stays readable between them.
     */
    public static String randomSalt() {
        return randomChars(SALT_CHARS, SALT_LENGTH);
    }

    /**
     * The given number of random hexadecimal digits.
     */
    public static String randomCode(int length) {
        return randomChars(HEX_DIGITS, length);
    }

    private static String randomChars(String alphabet, int length) {
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn independently and uniformly from the alphabet. A length of
            // zero yields an empty string, and a negative length makes the StringBuilder
            // constructor throw.
            result.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return result.toString();
    }
}
