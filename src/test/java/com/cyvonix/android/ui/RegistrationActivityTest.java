/*
 * Walks a new address through registration. The steps are asking for an invite from the splash,
 * opening the emailed confirmation link as a new task, filling in the profile and accepting the
 * terms. The test then checks the server account and the signed-in session. The link is started
 * with a truncated code so that the invalid-code dialog appears, and the full code, read from the
 * host's server, is typed into it. type sets a text view's text by id, and find searches a view
 * tree depth-first for the first view of a given class, optionally with an exact label.
 */
package com.cyvonix.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvonix.common.net.Session;
import com.cyvonix.host.AppHost;
import com.cyvonix.host.HostTestRunner;
import com.cyvonix.host.StartApp.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(HostTestRunner.class)
public class RegistrationActivityTest {
    private static final String EMAIL = "newcomer@example.com";

    @Test
    public void aNewAddressGetsAnInviteRegistersAcceptsTheTermsAndLandsOnHome() {
        Task task = Task.launch();
        // Kept so the test can see that pressing Done closes the app.
        Activity home = task.stack().get(1);
        task.top().findViewById(R.id.splash_RegisterButton).performClick();
        Activity register = task.top();
        assertTrue(register instanceof RegistrationActivity);
        type(register, R.id.email, EMAIL);
        register.findViewById(R.id.continueButton).performClick();
        // The screen pauses and comes back before the answer arrives, as when the phone's screen goes off.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(register);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(register);
        // The confirmation text must become visible even though the answer arrives after the pause
        // and resume.
        AppHost.waitFor("the invite", () -> register.findViewById(R.id.register_WeJustSent).isShown());
        assertTrue(((TextView) register.findViewById(R.id.register_WeJustSent)).getText().toString().contains(EMAIL));
        register.findViewById(R.id.doneButton).performClick();
        task.settle();
        assertTrue("the app closes until the link in the mail is followed", home.isFinishing());

        // The mail's link, cut short by the mail program: the invalid-code dialog takes the whole code.
        String code = AppHost.server().inviteCode(EMAIL);
        // The package is set so the intent resolves within this app. Passing only the code's first
        // 30 characters makes it invalid, so the profile screen opens with its invalid-code
        // dialog.
        Task link = Task.start(new Intent(RegistrationActivity.REGCONFIRM_ACTION)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(RegistrationActivity.CONFIRM_EXTRA, code.substring(0, 30)));
        Activity profile = link.top();
        Dialog invalid = ShadowDialog.getLatestDialog();
        assertTrue(invalid.isShowing());
        // The code field and the Continue button are found by class and label, by walking the
        // dialog window's decor view.
        find(invalid.getWindow().getDecorView(), EditText.class, null).setText(code);
        find(invalid.getWindow().getDecorView(), Button.class, "Continue").performClick();
        assertFalse(invalid.isShowing());

        type(profile, R.id.profile_firstName, "Nora");
        type(profile, R.id.profile_lastName, "Newcomer");
        type(profile, R.id.profile_username, "nora");
        type(profile, R.id.profile_password, "secret-words");
        type(profile, R.id.profile_passwordConfirm, "secret-words");
        type(profile, R.id.profile_location, "Harbour Town");
        profile.findViewById(R.id.profile_birthday).performClick();
        DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from zero, so the month 4 passed here is stored as month
        // 5 in the server's birthday text.
        birthday.updateDate(1990, 4, 12);
        birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        profile.findViewById(R.id.saveButton).performClick();
        // Saving the profile leads straight to the terms screen, with no wait needed.
        assertTrue(link.top() instanceof EULAActivity);
        link.top().findViewById(R.id.accept).performClick();
        // The wait ends once the profile is no longer on top or is finishing, which follows the
        // account being created and signed in.
        AppHost.waitFor("the account and its sign-in", () -> link.top() != profile || profile.isFinishing());

        assertEquals("Nora", AppHost.server().account(EMAIL).firstName);
        assertEquals("1990-5-12", AppHost.server().account(EMAIL).birthday);
        assertEquals("Nora", Session.getInstance().getCurrentUser().getFirstName());
        assertTrue("terms accepted while registering are not asked again", Task.launch().top() instanceof HomeActivity);
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        // When text is null only the class is checked; otherwise the view's label must equal text
        // exactly.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return type.cast(view);
        // Children are searched in order, depth first, and the first match is returned. null means
        // that no view in the tree matched.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
