/*
 * Robolectric tests for the account screens: register, register confirmation, login as both an
 * activity and a fragment, and password reset. Each test drives a form by typing into its fields
 * and then clicking a button or sending the keyboard's Done action. It then drains the main looper
 * and checks field errors, dialogs, toasts, started activities and stored preferences. Accounts
 * live in InMemoryUserPool, and the confirmation and reset codes it issues are read back from its
 * log lines. Email addresses are made unique with System.nanoTime, and the @After step clears the
 * pool's current user so one test's sign-in does not carry into the next.
 */
package com.ixvolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.InMemoryUserPool;
import com.amplifyframework.auth.options.AuthSignUpOptions;
import com.amplifyframework.core.Amplify;
import com.ixvolix.android.activity.HomeActivity;
import com.ixvolix.android.activity.LoginActivity;
import com.ixvolix.android.activity.PasswordResetActivity;
import com.ixvolix.android.activity.RegisterActivity;
import com.ixvolix.android.activity.RegisterConfirmActivity;
import com.ixvolix.android.fragment.LoginFragment;
import com.ixvolix.android.model.Profile;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The Robolectric application. Its shadow queues the activities that were started, and its
     * preferences hold the stored profile.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The stand-in pool has no sign-out and its signed-in user outlives the test: clear it. */
    @After
    public void signOut() throws Exception {
        // currentUsername is static, as the null receiver on set shows, so it outlives each test
        // unless it is reset here by reflection.
        Field current = InMemoryUserPool.class.getDeclaredField("currentUsername");
        current.setAccessible(true);
        current.set(null, null);
    }

    @Test
    public void registerChecksFieldsSignsUpAndRefusesATakenEmail() {
        // setup() takes the activity through create, start and resume, so the form's listeners are
        // in place before the first click.
        RegisterActivity register = start(RegisterActivity.class, new Intent(app, RegisterActivity.class));
        // An empty submit must flag both required fields at once, not just the first one.
        click(register, R.id.buttonRegister);
        assertEquals("Please enter your email", error(register, R.id.editTextUser));
        assertEquals("Please enter your first name", error(register, R.id.editTextFirstName));
        String email = freshEmail("ann");
        type(register, R.id.editTextUser, email);
        type(register, R.id.editTextFirstName, "Ann");
        // Seven characters, one below the minimum that the error message names.
        type(register, R.id.editTextPassword, "short12");
        click(register, R.id.buttonRegister);
        assertEquals("Your password must be at least 8 characters", error(register, R.id.editTextPassword));
        // A validation failure must not move on to the confirmation screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        type(register, R.id.editTextPassword, "annpassword");
        click(register, R.id.buttonRegister);
        // The confirmation screen receives the address through the "username" extra.
        assertEquals(email, nextStarted(RegisterConfirmActivity.class).getStringExtra("username"));
        assertTrue(register.isFinishing());
        // Registration stores the profile under "profile" in the "com.ixvolix" preferences, and
        // Profile's String constructor reads it back.
        Profile stored = new Profile(preferences().getString("profile", null));
        assertEquals(email, stored.getEmail());
        assertEquals("Ann", stored.getFirstName());

        RegisterActivity again = start(RegisterActivity.class, new Intent(app, RegisterActivity.class));
        // The upper-cased form of the same address must still count as taken, so the test expects
        // the taken check to ignore case.
        type(again, R.id.editTextUser, email.toUpperCase());
        type(again, R.id.editTextFirstName, "Ann");
        type(again, R.id.editTextPassword, "otherpassword");
        click(again, R.id.buttonRegister);
        assertEquals("This email address is already registered.", dialogMessage());
        // The register screen stays open so the user can change the address.
        assertFalse(again.isFinishing());
    }

    @Test
    public void registerConfirmChecksTheCodeResendsItAndSavesTheProfile() throws Exception {
        TestSupport.useBackend();
        String email = freshEmail("ben");
        RegisterActivity register = start(RegisterActivity.class, new Intent(app, RegisterActivity.class));
        type(register, R.id.editTextUser, email);
        type(register, R.id.editTextFirstName, "Ben");
        type(register, R.id.editTextPassword, "benpassword");
        click(register, R.id.buttonRegister);
        RegisterConfirmActivity confirm = TestSupport.startNext(RegisterConfirmActivity.class);

        // Five digits are rejected by the form itself, before the service is asked.
        type(confirm, R.id.editTextConfirmation, "12345");
        click(confirm, R.id.buttonRegisterConfirm);
        assertEquals("Please enter your six digit confirmation number", error(confirm, R.id.editTextConfirmation));
        // Picks a six-digit code that differs from the one the pool logged, so the service must
        // reject it: if the real code is 000000 it types 111111, and otherwise it types 000000.
        type(confirm, R.id.editTextConfirmation, code("Confirmation", email).equals("000000") ? "111111" : "000000");
        click(confirm, R.id.buttonRegisterConfirm);
        assertEquals("Invalid verification code provided, please try again.", dialogMessage());

        // Resending issues a new code, and the pool logs it again. code() keeps the last match, so
        // the next entry uses the resent code.
        click(confirm, R.id.buttonResendConfirm);
        assertEquals("Confirmation code sent", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(confirm.isFinishing());
        type(confirm, R.id.editTextConfirmation, code("Confirmation", email));
        click(confirm, R.id.buttonRegisterConfirm);
        assertTrue(confirm.isFinishing());
        assertEquals("Registration complete", ShadowToast.getTextOfLatestToast());
        // After confirmation, the account's profile must be readable by its email with the first
        // name that was given at registration.
        Profile saved = Util.getProfile(email);
        assertEquals(email, saved.getEmail());
        assertEquals("Ben", saved.getFirstName());
    }

    @Test
    public void loginChecksFieldsSignsInAndHomeLoadsThatProfile() throws Exception {
        TestSupport.useBackend();
        // cleo is confirmed and has a saved profile. dan stays unconfirmed so that login's
        // redirect to confirmation can be exercised.
        String email = signUp("cleo", "cleopassword", true);
        Profile profile = new Profile();
        profile.setEmail(email);
        profile.setFirstName("Cleo");
        Util.saveProfile(profile);
        String unconfirmed = signUp("dan", "danpassword", false);

        LoginActivity links = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        // text3 leads to registration and text1 to password reset. Each link is clicked on its own
        // LoginActivity, and the intent it starts is checked.
        click(links, R.id.text3);
        nextStarted(RegisterActivity.class);
        click(start(LoginActivity.class, new Intent(app, LoginActivity.class)), R.id.text1);
        nextStarted(PasswordResetActivity.class);

        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        type(login, R.id.editTextUser, email);
        // A seven-character password with a valid email must flag only the password field.
        type(login, R.id.editTextPassword, "cleopas");
        click(login, R.id.buttonLogin);
        assertEquals("Your password must be at least 8 characters", error(login, R.id.editTextPassword));
        assertNull(error(login, R.id.editTextUser));
        // A blank email now flags the email field.
        type(login, R.id.editTextUser, "");
        click(login, R.id.buttonLogin);
        assertEquals("Please enter your email", error(login, R.id.editTextUser));

        type(login, R.id.editTextUser, email);
        type(login, R.id.editTextPassword, "wrongpassword");
        click(login, R.id.buttonLogin);
        // A wrong password puts the same message on both fields, so the user is not told which of
        // the two was wrong.
        assertEquals("Your email or password is incorrect", error(login, R.id.editTextUser));
        assertEquals("Your email or password is incorrect", error(login, R.id.editTextPassword));

        type(login, R.id.editTextUser, unconfirmed);
        type(login, R.id.editTextPassword, "danpassword");
        click(login, R.id.buttonLogin);
        // An unconfirmed account is sent to confirmation with its username, while the login screen
        // stays open behind it.
        assertEquals(unconfirmed, nextStarted(RegisterConfirmActivity.class).getStringExtra("username"));
        assertFalse(login.isFinishing());

        // The upper-cased email must still sign in the lower-case account.
        type(login, R.id.editTextUser, email.toUpperCase());
        type(login, R.id.editTextPassword, "cleopassword");
        click(login, R.id.buttonLogin);
        assertTrue(login.isFinishing());
        TestSupport.bindTimerService();
        start(HomeActivity.class, new Intent(app, HomeActivity.class));
        // After sign-in and HomeActivity's start, the stored profile must be Cleo's, the one saved
        // for that email.
        Profile loaded = new Profile(preferences().getString("profile", null));
        assertEquals(email, loaded.getEmail());
        assertEquals("Cleo", loaded.getFirstName());
    }

    @Test
    public void passwordResetChecksItsFieldsAndTheNewPasswordSignsIn() {
        String email = signUp("gus", "oldpassword", true);
        PasswordResetActivity reset = start(PasswordResetActivity.class, new Intent(app, PasswordResetActivity.class));
        // Reset has two panels: panel1 asks for the email, and panel2 asks for the code and the
        // new password. An empty email leaves panel1 showing.
        click(reset, R.id.resetPassword);
        assertEquals("Please enter your email", error(reset, R.id.editTextUser));
        assertEquals(View.VISIBLE, reset.findViewById(R.id.panel1).getVisibility());

        type(reset, R.id.editTextUser, email);
        click(reset, R.id.resetPassword);
        // A valid email sends a reset code and switches the screen to panel2.
        assertEquals(View.GONE, reset.findViewById(R.id.panel1).getVisibility());
        assertEquals(View.VISIBLE, reset.findViewById(R.id.panel2).getVisibility());

        // Each submit fixes the previous error and exposes the next check: code length, then a
        // missing new password, then its length, then the match with newPassword2.
        type(reset, R.id.confirmationCode, "1234");
        click(reset, R.id.buttonRegisterConfirm);
        assertEquals("Please enter the confirmation code", error(reset, R.id.confirmationCode));
        type(reset, R.id.confirmationCode, code("Password reset", email));
        click(reset, R.id.buttonRegisterConfirm);
        assertEquals("Please enter a new password", error(reset, R.id.newPassword));
        type(reset, R.id.newPassword, "short12");
        click(reset, R.id.buttonRegisterConfirm);
        assertEquals("Password must be at least 8 characters", error(reset, R.id.newPassword));
        type(reset, R.id.newPassword, "newpassword");
        type(reset, R.id.newPassword2, "newpasswort");
        click(reset, R.id.buttonRegisterConfirm);
        // newpasswort differs by one letter, so only the match check fails and the screen stays
        // open.
        assertEquals("Your password entries do not match", error(reset, R.id.newPassword2));
        assertFalse(reset.isFinishing());
        type(reset, R.id.newPassword2, "newpassword");
        click(reset, R.id.buttonRegisterConfirm);
        assertTrue(reset.isFinishing());

        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        type(login, R.id.editTextUser, email);
        type(login, R.id.editTextPassword, "newpassword");
        click(login, R.id.buttonLogin);
        assertTrue(login.isFinishing());
        // The new password signs in, and the pool's current user is the reset account.
        assertEquals(email, Amplify.Auth.getCurrentUser().getUsername());
    }

    @Test
    public void passwordResetShowsTheServiceErrors() {
        String email = signUp("hal", "oldpassword", true);
        PasswordResetActivity reset = start(PasswordResetActivity.class, new Intent(app, PasswordResetActivity.class));
        // An unknown address fails at the service, which reports it in a dialog, and panel1 stays
        // up so the user can retype it.
        type(reset, R.id.editTextUser, freshEmail("nobody"));
        click(reset, R.id.resetPassword);
        assertEquals("User does not exist.", dialogMessage());
        assertEquals(View.VISIBLE, reset.findViewById(R.id.panel1).getVisibility());

        type(reset, R.id.editTextUser, email);
        click(reset, R.id.resetPassword);
        // The same wrong-code choice as in registration: whichever of 000000 and 111111 is not the
        // logged code.
        type(reset, R.id.confirmationCode, code("Password reset", email).equals("000000") ? "111111" : "000000");
        type(reset, R.id.newPassword, "newpassword");
        type(reset, R.id.newPassword2, "newpassword");
        click(reset, R.id.buttonRegisterConfirm);
        assertEquals("Invalid verification code provided, please try again.", dialogMessage());
        assertFalse(reset.isFinishing());
    }

    @Test
    public void loginFragmentSignsInThroughCognitoAndReportsItsErrors() throws Exception {
        TestSupport.useBackend();
        String email = signUp("eve", "evepassword", true);
        String unconfirmed = signUp("fay", "faypassword", false);
        // LoginFragment is hosted in a plain FragmentActivity so its own fields and navigation can
        // be tested apart from LoginActivity.
        FragmentActivity host = hostLoginFragment();

        type(host, R.id.editTextUser, email);
        type(host, R.id.editTextPassword, "wrongpassword");
        click(host, R.id.buttonLogin);
        // Kept so the test can prove that the second failure opens a new dialog rather than
        // leaving the old one.
        AlertDialog wrongPassword = ShadowAlertDialog.getLatestAlertDialog();
        // The fragment gives a wrong password and an unknown user the same message.
        assertEquals("Incorrect login.", dialogMessage());
        type(host, R.id.editTextUser, freshEmail("nobody"));
        click(host, R.id.buttonLogin);
        assertNotSame(wrongPassword, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Incorrect login.", dialogMessage());

        type(host, R.id.editTextUser, unconfirmed);
        type(host, R.id.editTextPassword, "faypassword");
        click(host, R.id.buttonLogin);
        assertEquals(unconfirmed, nextStarted(RegisterConfirmActivity.class).getStringExtra("username"));
        // Join and forgot-password carry the typed email, here the unconfirmed one, into the next
        // screen's email field.
        click(host, R.id.buttonJoin);
        RegisterActivity register = TestSupport.startNext(RegisterActivity.class);
        assertEquals(unconfirmed, ((TextView) register.findViewById(R.id.editTextUser)).getText().toString());
        click(host, R.id.forgot_password_button);
        PasswordResetActivity reset = TestSupport.startNext(PasswordResetActivity.class);
        assertEquals(unconfirmed, ((TextView) reset.findViewById(R.id.editTextUser)).getText().toString());
        assertFalse(host.isFinishing());

        type(host, R.id.editTextUser, email);
        type(host, R.id.editTextPassword, "evepassword");
        click(host, R.id.buttonLogin);
        // A successful sign-in finishes the host activity.
        assertTrue(host.isFinishing());
        TestSupport.bindTimerService();
        HomeActivity home = TestSupport.startNext(HomeActivity.class);
        // authUser is read directly from HomeActivity to confirm that it picked up the signed-in
        // user.
        assertEquals(email, home.authUser.getUsername());
    }

    @Test
    public void keyboardDoneSubmitsEachForm() {
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        // Done on the last field of each form submits it, so the same first validation error
        // appears as after a button click.
        done(login, R.id.editTextPassword);
        assertEquals("Please enter your email", error(login, R.id.editTextUser));
        RegisterActivity register = start(RegisterActivity.class, new Intent(app, RegisterActivity.class));
        done(register, R.id.editTextPassword);
        assertEquals("Please enter your email", error(register, R.id.editTextUser));
        // The confirmation screen is given a username extra, as registration would pass one.
        RegisterConfirmActivity confirm = start(RegisterConfirmActivity.class,
                new Intent(app, RegisterConfirmActivity.class).putExtra("username", freshEmail("ida")));
        done(confirm, R.id.editTextConfirmation);
        assertEquals("Please enter your six digit confirmation number", error(confirm, R.id.editTextConfirmation));
        PasswordResetActivity reset = start(PasswordResetActivity.class, new Intent(app, PasswordResetActivity.class));
        // On reset, Done on the email field submits panel1, and Done on newPassword2 submits
        // panel2, whose first failing check here is the code.
        done(reset, R.id.editTextUser);
        assertEquals("Please enter your email", error(reset, R.id.editTextUser));
        done(reset, R.id.newPassword2);
        assertEquals("Please enter the confirmation code", error(reset, R.id.confirmationCode));
        FragmentActivity host = hostLoginFragment();
        done(host, R.id.editTextPassword);
        assertEquals("Please enter your email", error(host, R.id.editTextUser));
    }

    @Test
    public void offlineFormsSayNoInternetAndDoNotCallTheService() {
        String email = freshEmail("jon");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes every form see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        RegisterActivity register = start(RegisterActivity.class, new Intent(app, RegisterActivity.class));
        type(register, R.id.editTextUser, email);
        type(register, R.id.editTextFirstName, "Jon");
        type(register, R.id.editTextPassword, "jonpassword");
        assertOffline(register, R.id.buttonRegister);
        RegisterConfirmActivity confirm = start(RegisterConfirmActivity.class,
                new Intent(app, RegisterConfirmActivity.class).putExtra("username", email));
        type(confirm, R.id.editTextConfirmation, "123456");
        assertOffline(confirm, R.id.buttonRegisterConfirm);
        assertOffline(confirm, R.id.buttonResendConfirm);
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        type(login, R.id.editTextUser, email);
        type(login, R.id.editTextPassword, "jonpassword");
        assertOffline(login, R.id.buttonLogin);
        PasswordResetActivity reset = start(PasswordResetActivity.class, new Intent(app, PasswordResetActivity.class));
        type(reset, R.id.editTextUser, email);
        assertOffline(reset, R.id.resetPassword);
        type(reset, R.id.confirmationCode, "123456");
        type(reset, R.id.newPassword, "newpassword");
        type(reset, R.id.newPassword2, "newpassword");
        assertOffline(reset, R.id.buttonRegisterConfirm);
        FragmentActivity host = hostLoginFragment();
        type(host, R.id.editTextUser, email);
        type(host, R.id.editTextPassword, "jonpassword");
        assertOffline(host, R.id.buttonLogin);
        // An empty log for the pool's tag shows that no offline submit reached the pool.
        assertTrue(ShadowLog.getLogsForTag("InMemoryUserPool").isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * The latest dialog before the click is captured, so an earlier dialog with the same text
     * cannot pass the check.
     */
    private void assertOffline(Activity activity, int button) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(activity, button);
        assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("No internet connection found.", dialogMessage());
    }

    /**
     * commitNow adds the fragment at once, so its views exist when the helper returns and can be
     * found through the host.
     */
    private FragmentActivity hostLoginFragment() {
        FragmentActivity host = start(FragmentActivity.class, new Intent(app, FragmentActivity.class));
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, LoginFragment.newInstance(1)).commitNow();
        return host;
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Takes the next started intent off the shadow's queue, so each call consumes one. If nothing
     * was started, the null intent ends the test when getComponent is called.
     */
    private Intent nextStarted(Class<? extends Activity> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The same preferences file that the asserts on "profile" read.
     */
    private android.content.SharedPreferences preferences() {
        return app.getSharedPreferences("com.ixvolix", Context.MODE_PRIVATE);
    }

    /** A confirmed (or unconfirmed) account with a fresh email, made through the sign-in service. */
    private static String signUp(String name, String password, boolean confirmed) {
        // Sign-up goes through Amplify Auth, and any error fails the test. Confirmation then uses
        // the code the pool logged for this email.
        String email = freshEmail(name);
        Amplify.Auth.signUp(email, password, AuthSignUpOptions.builder().build(), r -> { }, e -> fail(e.toString()));
        if (confirmed) {
            Amplify.Auth.confirmSignUp(email, code("Confirmation", email), r -> { }, e -> fail(e.toString()));
        }
        return email;
    }

    private static String freshEmail(String name) {
        return name + System.nanoTime() + "@example.com";
    }

    /** The last code the sign-in service "sent" to this user: kind is "Confirmation" or "Password reset". */
    private static String code(String kind, String user) {
        String prefix = kind + " code for " + user + ": ";
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InMemoryUserPool")) {
            if (item.msg.startsWith(prefix)) {
                code = item.msg.substring(prefix.length());
            }
        }
        return code;
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs the work a click posts, including service callbacks, before
        // the test checks the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void done(Activity activity, int id) {
        ((TextView) activity.findViewById(id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String error(Activity activity, int id) {
        // Returns null when the field has no error, which lets tests assert the absence of an
        // error with assertNull.
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static String dialogMessage() {
        // Reads the most recent dialog of any kind, so callers check it right after the action
        // that should show it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
