/*
 * Drives the real activities under Robolectric the way a user would: fill in fields, press buttons
 * found by their label, and answer dialogs. It then reads toasts, started intents, stored
 * preferences and the user database. Robolectric gives each test a fresh application, so every
 * test starts with no users and empty preferences and registers whoever it needs. The helpers idle
 * the main looper after each click so that posted work has run before the assertions.
 */
package com.eltetia.dibs.otp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.eltetia.dibs.datapro.otp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Calendar;

import app.otp.util.OtpGenerator;
import app.otp.util.UserDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test for each thing the user does, through the screens as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Two valid ten-digit codes. Later users swap them so that each user gets a distinct pair.
     */
    private static final String BOL = "1234567890", SMS = "9876543210";

    /**
     * This is the same preference file the screens write to. It is read back to check the stored
     * device code, key and timeout.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

    /**
     * Searches depth first, children in order, and returns the first Button whose text equals the
     * label. It returns null when none matches, which makes click fail with a
     * NullPointerException.
     */
    private static View button(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    private static void click(Activity screen, int label) {
        button(screen.getWindow().getDecorView(), screen.getString(label)).performClick();
        // Idling runs what the click posted to the main looper, such as a dialog, a toast or a
        // started screen, before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answer(int which) {
        // Presses a button on the newest dialog, so it must be called while the intended dialog is
        // the latest one shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    private RegisterUserActivity register(String alias, String bol, String sms) {
        // A fresh screen is built for each call, so a failed attempt leaves nothing in the fields
        // for the next one.
        RegisterUserActivity screen = Robolectric.buildActivity(RegisterUserActivity.class).setup().get();
        ((TextView) screen.findViewById(R.id.text_alias)).setText(alias);
        ((TextView) screen.findViewById(R.id.text_bolcode)).setText(bol);
        ((TextView) screen.findViewById(R.id.text_smscode)).setText(sms);
        click(screen, R.string.b_register);
        return screen;
    }

    private static MenuActivity menu() {
        return Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    private static int users() {
        // Counts the stored users through a new database object opened on the application.
        return new UserDatabase(RuntimeEnvironment.getApplication()).getUsers().size();
    }

    @Test
    public void homeScreenListsRegisteredAliases() {
        // Registered in this order, the aliases come back upper-cased and not in registration
        // order.
        register("second", BOL, SMS);
        register("firstuser", SMS, BOL);
        MenuActivity menu = menu();
        Spinner spinner = menu.findViewById(R.id.spinnerusers);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.textscancodemenu).getVisibility());
        assertEquals(Arrays.asList("FIRSTUSER", "SECOND"),
                Arrays.asList(spinner.getAdapter().getItem(0), spinner.getAdapter().getItem(1)));
    }

    @Test
    public void firstStartOpensRegistrationOverHiddenList() {
        // With no users, the menu hides the list, starts registration over itself, and stays open
        // underneath it.
        MenuActivity menu = menu();
        assertEquals(View.GONE, menu.findViewById(R.id.spinnerusers).getVisibility());
        assertEquals(RegisterUserActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertFalse(menu.isFinishing());
    }

    @Test
    public void registrationStoresUserShowsSaltedDeviceCodeAndReusesKeys() {
        RegisterUserActivity screen = register("alice1", BOL, SMS);
        // The device code and the key are kept under the preference names IMEI and UNo45.
        String device = prefs.getString("IMEI", ""), key = prefs.getString("UNo45", "");
        assertTrue(device.matches("[0-9A-F]{10}"));
        assertFalse(key.isEmpty());
        assertEquals("ALICE1", new UserDatabase(screen).getUser("alice1").getAlias());
        // The message is the prompt followed by the device code split into two halves of five,
        // with three salt letters before, between and after them.
        assertTrue(dialogMessage().matches(screen.getString(R.string.text_enter_code)
                + "[G-Z]{3}" + device.substring(0, 5) + "[G-Z]{3}" + device.substring(5) + "[G-Z]{3}"));
        // Confirming the dialog opens the menu and closes registration.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MenuActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // A second registration keeps the first device code and key instead of making new ones.
        register("bobbob", SMS, BOL);
        assertEquals(2, users());
        assertEquals(device, prefs.getString("IMEI", ""));
        assertEquals(key, prefs.getString("UNo45", ""));
    }

    @Test
    public void registrationRefusesBadInputAndStoresNothing() {
        // A nine-digit SMS code is refused with the invalid-key toast, and the BOL field is
        // cleared.
        RegisterUserActivity screen = register("carol1", BOL, "987654321");
        assertEquals(screen.getString(R.string.text_key_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) screen.findViewById(R.id.text_bolcode)).getText().toString());
        // Three letters are too short, while six letters, as in the other aliases, are accepted.
        register("bob", BOL, SMS);
        assertEquals(screen.getString(R.string.text_alias_invalid_len), ShadowToast.getTextOfLatestToast());
        register("carol1", BOL, "98765432x0");
        assertEquals(screen.getString(R.string.text_key_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(0, users());
        // The key is created only by a registration that succeeds.
        assertFalse(prefs.contains("UNo45"));

        register("carol1", BOL, SMS);
        // The same alias is refused even when the codes are different.
        register("carol1", SMS, BOL);
        assertEquals(screen.getString(R.string.text_alias_used), ShadowToast.getTextOfLatestToast());
        assertEquals(1, users());

        prefs.edit().remove("UNo45").commit(); // no key to encrypt the seed with
        register("dave12", BOL, SMS);
        // Without the key, registration fails with its own toast and adds no user.
        assertEquals(screen.getString(R.string.text_reg_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, users());
    }

    private static String minuteCounter() {
        // Gives the minutes since the epoch in lower-case hex, padded to 16 digits. For example,
        // 28,000,000 minutes is 1ab3f00, which has seven digits, so nine zeros go in front.
        String hex = Long.toHexString(System.currentTimeMillis() / 60000);
        return "0000000000000000".substring(hex.length()) + hex;
    }

    @Test
    public void otpScreenShowsSixDigitOtpOfSelectedUser() throws InterruptedException {
        register("alice1", BOL, SMS);
        MenuActivity menu = menu();
        click(menu, R.string.b_otp);
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertTrue(menu.isFinishing());

        // The counter is read before and after setup, because a minute may turn while the screen
        // starts.
        String before = minuteCounter();
        ActivityController<OTPActivity> controller = Robolectric.buildActivity(OTPActivity.class, next).setup();
        String after = minuteCounter();
        OTPActivity screen = controller.get();
        String device = prefs.getString("IMEI", "");
        // 1234567890 × 9876543210 = 12193263111263526900, which already has 20 digits, so the loop
        // adds no zeros here.
        String product = new BigInteger(BOL).multiply(new BigInteger(SMS)).toString();
        while (product.length() < 20) product += "0";
        // The expected seed places halves of the device code and of both codes around the product,
        // in this order: 5+5+5+20+5+5+5 = 50 characters.
        String key = device.substring(5) + BOL.substring(5) + SMS.substring(0, 5) + product
                + SMS.substring(5) + BOL.substring(0, 5) + device.substring(0, 5);
        String otp = ((TextView) screen.findViewById(R.id.otp)).getText().toString();
        assertTrue(otp.matches("[0-9]{6}"));
        assertTrue(otp.equals(OtpGenerator.generateSixDigitOtp(key, before))
                || otp.equals(OtpGenerator.generateSixDigitOtp(key, after)));
        // The user line is the label, a space, and the upper-cased alias.
        assertEquals(screen.getString(R.string.text_otp_conf) + " ALICE1",
                ((TextView) screen.findViewById(R.id.user)).getText().toString());

        // the shown code is an earlier minute's: the next tick renews it, whatever its second
        screen.hexCounter = "0000000000000000";
        ((TextView) screen.findViewById(R.id.otp)).setText("");
        // Sleeps past one second of real time, then runs whatever the main looper has due.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) screen.findViewById(R.id.otp)).getText().toString().matches("[0-9]{6}"));
        controller.destroy();
    }

    @Test
    public void otpAndDeleteWithNobodyToSelectOnlyToast() {
        MenuActivity menu = menu();
        // Takes out the registration start from the empty first launch, so the checks below see
        // only what the buttons started.
        shadowOf(menu).getNextStartedActivity(); // the first start's registration
        click(menu, R.string.b_otp);
        assertEquals(menu.getString(R.string.text_no_user), ShadowToast.getTextOfLatestToast());
        click(menu, R.string.b_delete);
        // With no user, delete shows no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void deleteAsksAndRemovesUserAndLastKeyOnlyOnYes() {
        register("alice1", BOL, SMS);
        MenuActivity menu = menu();
        click(menu, R.string.b_delete);
        // Unlike the OTP screen's user line, no space separates the prompt from the alias.
        assertEquals(menu.getString(R.string.text_del_user) + "ALICE1", dialogMessage());
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Answering No leaves the user in place.
        assertEquals(1, users());

        click(menu, R.string.b_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, users());
        // Removing the last user also removes the stored key, and the menu closes.
        assertFalse(prefs.contains("UNo45"));
        assertTrue(menu.isFinishing());
    }

    @Test
    public void logoutStoresTimeoutTenMinutesBack() {
        MenuActivity menu = menu();
        // The stored value is the minute minus ten, with no wrap: at minute 3 it is -7. Reading
        // the minute before and after the click allows for a minute turning in between.
        int before = Calendar.getInstance().get(Calendar.MINUTE) - 10;
        click(menu, R.string.b_logout);
        int after = Calendar.getInstance().get(Calendar.MINUTE) - 10;
        String stored = prefs.getString("TIMEOUT", "");
        assertTrue(stored.equals("" + before) || stored.equals("" + after));
    }

    @Test
    public void blockedDeviceClosesMenuWithoutLoadingUsers() {
        register("alice1", BOL, SMS);
        // The test-keys tag makes isDeviceBlocked return true.
        ShadowBuild.setTags("test-keys");
        // Only create() runs, so the menu must already be finishing from onCreate, before any
        // adapter is set on the spinner.
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).create();
        assertTrue(controller.get().isFinishing());
        assertNull(((Spinner) controller.get().findViewById(R.id.spinnerusers)).getAdapter());
        controller.destroy();
    }

    @Test
    public void registerButtonOpensRegistrationAndBackClosesMenu() {
        register("alice1", BOL, SMS);
        MenuActivity menu = menu();
        // Even with users present, the register button opens registration and closes the menu.
        click(menu, R.string.b_register);
        assertEquals(RegisterUserActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());

        MenuActivity other = menu();
        // Back closes the menu.
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }
}
