/*
 * Checks the util classes against fixed values. The OTP generator is checked against known SHA-512
 * values, the key cipher by a round trip and by what it refuses, and the Base64 codec against the
 * JDK encoder. It also checks the ten-digit code rule, and the root and emulator checks through
 * Robolectric's settable Build fields.
 */
package app.otp.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.Base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The rules that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void otpMatchesRfc6238Sha512Values() {
        // Three copies of the 40-digit hex block plus eight more digits make 128 hex digits, which
        // is a 64-byte seed.
        String seed = "3132333435363738393031323334353637383930";
        seed = seed + seed + seed + "31323334";
        // Each pair is a 16-digit hex counter, which is eight bytes, and the eight-digit OTP
        // expected for that counter.
        String[][] values = {{"0000000000000001", "90693936"}, {"00000000023523EC", "25091201"},
                {"00000000023523ED", "99943326"}, {"000000000273EF07", "93441116"},
                {"0000000003F940AA", "38618901"}, {"0000000027BC86AA", "47863826"}};
        for (String[] value : values) {
            assertEquals(value[1], OtpGenerator.generateOtp(seed, value[0], "8"));
        }
        // A seed that is not hex yields an empty string rather than an exception.
        assertEquals("", OtpGenerator.generateSixDigitOtp("not hex", "0000000000000001"));
        // a counter with its top bit set: both give the eight bytes 80 00 00 00 00 00 00 00
        assertEquals(OtpGenerator.generateOtp(seed, "-8000000000000000", "8"),
                OtpGenerator.generateOtp(seed, "8000000000000000", "8"));
    }

    @Test
    public void keyCipherRoundTrip() {
        String plain = "6789098765123456789001234567890054321123";
        String key = "12345ABCDE09876FGHIJ54321KLMNO6789PQRST";
        String encrypted = new KeyCipher(key).encrypt(plain);
        assertNotEquals(plain, encrypted);
        // a new cipher from the same key, as OTPActivity makes one
        assertEquals(plain, new KeyCipher(key).decrypt(encrypted));
        // The constructor refuses this nine-character key. On the next line, encrypt refuses a
        // plain text like the three-character one given.
        assertThrows(IllegalArgumentException.class, () -> new KeyCipher("too short"));
        assertThrows(IllegalArgumentException.class, () -> new KeyCipher(key).encrypt("odd"));
    }

    @Test
    public void base64CodecMatchesJdk() {
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 37 - 128);
        // Lengths 1, 2 and 3 cover the three Base64 endings: two padding signs, one padding sign,
        // and none.
        for (int length = 1; length <= 3; length++) {
            byte[] part = java.util.Arrays.copyOf(data, length);
            String expected = Base64.getEncoder().encodeToString(part);
            assertEquals(expected, new String(Base64Codec.encode(part, 0, length)));
            assertArrayEquals(part, Base64Codec.decodeString(expected));
        }
        // The 100 bytes give 136 Base64 characters, which is more than one 76-character MIME line,
        // so decodeString must read back whatever encodeMime emits.
        assertArrayEquals(data, Base64Codec.decodeString(Base64Codec.encodeMime(data)));
    }

    @Test
    public void codesMustBeTenDigits() {
        assertTrue(CodeUtils.isValidBolCode("0123456789"));
        assertFalse(CodeUtils.isValidBolCode("012345678"));
        assertFalse(CodeUtils.isValidSmsCode("01234567a9"));
        // All zeros is refused even though it has ten digits.
        assertFalse(CodeUtils.isValidSmsCode("0000000000"));
    }

    @Test
    public void blocksRootedDevicesAndEmulators() {
        // Robolectric's default Build has no test-keys tag and no generic fingerprint, and the
        // test host has no su binary, so both checks start out false.
        assertFalse(CodeUtils.isDeviceBlocked() || CodeUtils.isEnvironmentBlocked());
        ShadowBuild.setFingerprint("generic/sdk_phone/generic:15/user/release-keys");
        assertTrue(CodeUtils.isEnvironmentBlocked());
        // The fingerprint is reset first so that only the ranchu hardware can make the check true.
        ShadowBuild.setFingerprint("robolectric");
        ShadowBuild.setHardware("ranchu");
        assertTrue(CodeUtils.isEnvironmentBlocked());
    }
}
