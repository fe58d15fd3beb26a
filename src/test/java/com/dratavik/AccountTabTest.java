/*
 * Robolectric tests of the account tab and its dialogs against the local backend: user info,
 * member login, registration, password recovery, feedback mail, store and share links, and invite
 * codes. Each test starts WlwxMain through AppTestBase, clicks a view, takes the newest
 * AlertDialog and taps its buttons, waiting each time for the expected toast, which is how the
 * test knows an asynchronous backend answer has arrived. Where a check refuses input, isOpen
 * confirms that the dialog stayed on screen.
 */
package com.dratavik;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dratavik.data.UserInfo;
import com.dratavik.ui.InviteUI;
import com.yylandroid.openvpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AccountTabTest extends AppTestBase {

    /**
     * Looks the field up in the dialog's own view tree, not the activity's.
     */
    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void userInfoShowsAccountCopiesNameAndLogoutOpensLogin() {
        WlwxMain main = startMain();
        main.findViewById(R.id.account_info).performClick();
        AlertDialog info = dialog();
        assertEquals(UserInfo.name, ((TextView) info.findViewById(R.id.userinfo_name)).getText().toString());
        assertEquals("free", ((TextView) info.findViewById(R.id.userinfo_group)).getText().toString());
        // The expiry is shown in local time, so the expected text goes through the same conversion
        // rather than being a fixed string.
        assertEquals(Util.UTCtoLocalTime(UserInfo.expirationdate),
                ((TextView) info.findViewById(R.id.userinfo_time)).getText().toString());
        // The positive button copies the name; tap returns only once the copy toast has shown.
        tap(info, BUTTON_POSITIVE, str(R.string.toast_copy_name));
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(UserInfo.name, clip.getPrimaryClip().getItemAt(0).getText().toString());

        // The member account row opens the same dialog.
        main.findViewById(R.id.account_vip_edit).performClick();
        // Must be a new dialog instance, not the first one reopened.
        assertTrue(dialog() != info && dialog().isShowing());
        // Logging out leads straight to the login dialog, which is by then the newest dialog.
        tap(dialog(), BUTTON_NEUTRAL, str(R.string.toast_logout));
        assertEquals(str(R.string.login), Shadows.shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void vipLoginRefusesEmptyAndWrongPasswordAndLogsIn() {
        WlwxMain main = startMain();
        // Credentials of the device account logged in at start, so the login below can use a real
        // account.
        String name = UserInfo.name, psd = UserInfo.psd;
        main.findViewById(R.id.account_vip_login).performClick();
        AlertDialog login = dialog();
        // An empty email is refused before anything else is checked.
        tap(login, BUTTON_POSITIVE, str(R.string.toast_email));
        assertTrue(isOpen(login));

        type(login, R.id.login_email, name);
        type(login, R.id.login_psd, "wrong");
        // The wrong-password refusal is matched by its literal text rather than by a string
        // resource.
        tap(login, BUTTON_POSITIVE, "用户名或密码错误");
        assertTrue(isOpen(login));

        type(login, R.id.login_psd, psd);
        tap(login, BUTTON_POSITIVE, str(R.string.toast_login_succss));
        // Logging in with the same account leaves the name as it was.
        assertEquals(name, UserInfo.name);
        assertFalse(isOpen(login));
    }

    @Test
    public void registerChecksFieldsRefusesTakenNameAndRegisters() {
        WlwxMain main = startMain();
        main.findViewById(R.id.account_vip_register).performClick();
        AlertDialog register = dialog();
        // Fields are checked in order, email, then password, then that the confirmation matches;
        // each step fills one field and meets the next refusal.
        tap(register, BUTTON_POSITIVE, str(R.string.toast_email));
        type(register, R.id.register_email, "li@mail.test");
        tap(register, BUTTON_POSITIVE, str(R.string.toast_psd));
        type(register, R.id.register_psd, "secret1");
        type(register, R.id.register_psd_confirm, "secret2");
        tap(register, BUTTON_POSITIVE, str(R.string.toast_register_psd));
        // The device account's name is already registered, so the backend refuses it.
        type(register, R.id.register_email, UserInfo.name);
        type(register, R.id.register_psd_confirm, "secret1");
        tap(register, BUTTON_POSITIVE, "用户名已存在");
        assertTrue(isOpen(register));

        type(register, R.id.register_email, "li@mail.test");
        tap(register, BUTTON_POSITIVE, str(R.string.toast_register_succss));
        // Registering switches the app to the new account; both name and email take the registered
        // address.
        assertEquals("li@mail.test", UserInfo.name);
        assertEquals("li@mail.test", UserInfo.email);
        assertFalse(isOpen(register));
    }

    @Test
    public void findPasswordAnswersKnownUsersOnly() {
        WlwxMain main = startMain();
        main.findViewById(R.id.account_vip_psd).performClick();
        AlertDialog find = dialog();
        tap(find, BUTTON_POSITIVE, str(R.string.toast_email));
        // An address the backend does not know fails, while the current user's name succeeds and
        // closes the dialog.
        type(find, R.id.find_psd_email, "nobody@mail.test");
        tap(find, BUTTON_POSITIVE, str(R.string.toast_find_psd_fail));
        type(find, R.id.find_psd_email, UserInfo.name);
        tap(find, BUTTON_POSITIVE, str(R.string.toast_find_psd_success));
        assertFalse(isOpen(find));
    }

    @Test
    public void feedbackChecksTitleAndBodyThenSendsMail() {
        WlwxMain main = startMain();
        main.findViewById(R.id.account_other_feedback).performClick();
        AlertDialog mail = dialog();
        tap(mail, BUTTON_POSITIVE, str(R.string.toast_title_null));
        type(mail, R.id.send_mail_title, "慢");
        tap(mail, BUTTON_POSITIVE, str(R.string.toast_body_null));
        type(mail, R.id.send_mail_body, "晚上很慢");
        // This last tap waits for no toast: a valid mail leaves the app as a mailto intent.
        mail.getButton(BUTTON_POSITIVE).performClick();
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto", sent.getData().getScheme());
        assertEquals("晚上很慢", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateShareAndHelpOpenTheirPages() {
        WlwxMain main = startMain();
        main.findViewById(R.id.account_other_rate).performClick();
        // Rate opens the store page for this package id.
        assertEquals("market://details?id=com.yylandroid.openvpn", nextStarted().getDataString());
        main.findViewById(R.id.account_other_share).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Share wraps a send intent in a chooser, and its text ends with the store id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.yylandroid.openvpn"));
        main.findViewById(R.id.account_help_repair).performClick();
        // The help row opens the page address that the backend's config carries.
        assertEquals("http://127.0.0.1/kefu", nextStarted().getDataString());
    }

    @Test
    public void inviteCodeRefusesEmptyAndUnknownThenCountsForInviterAndAddsNoTime() throws Exception {
        WlwxMain main = startMain();
        // A second user registered straight on the backend, whose invite code the current user can
        // redeem.
        call("register?username=friend&password=pw&email=");
        // The friend's own code is in the config the backend gives the friend.
        String code = call("appConfig?username=friend").getString("invitationCode");
        String before = UserInfo.expirationdate;

        new InviteUI().inputInviteCode(main);
        AlertDialog invite = dialog();
        tap(invite, BUTTON_POSITIVE, str(R.string.toast_input_null));
        // Chooses a six-digit code that differs from the friend's, so it is refused.
        type(invite, R.id.input_invite_code, "000000".equals(code) ? "111111" : "000000");
        tap(invite, BUTTON_POSITIVE, "邀请码无效");
        assertTrue(isOpen(invite));
        type(invite, R.id.input_invite_code, code);
        tap(invite, BUTTON_POSITIVE, "邀请码有效");
        assertFalse(isOpen(invite));
        // The inviter's count rises by one, while the invitee's expiry stays as it was.
        assertEquals(1, call("appConfig?username=friend").getInt("invitedCount"));
        assertEquals(before, call("userinfo?username=" + UserInfo.name + "&password=" + UserInfo.psd)
                .getString("expirationdate"));
    }
}
