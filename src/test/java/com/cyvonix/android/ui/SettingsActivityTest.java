/*
 * Runs one long user session through Settings. A new account signs in, accepts the terms and opens
 * Settings from Home's options menu. It then checks the account details, goes offline and changes
 * three choices, and sees those choices kept when Settings is reopened. Next it tries to go online
 * with no network and then with one, redeems two codes on the gift card screen, and signs out,
 * after which a new start lands on sign-in. openSettings, choose and back repeat the user's menu
 * taps, list picks and Back presses.
 */
package com.cyvonix.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import com.cyvonix.host.AppHost;
import com.cyvonix.host.HostTestRunner;
import com.cyvonix.host.StartApp;
import com.cyvonix.host.StartApp.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Account;

@RunWith(HostTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void settingsShowTheAccountSwitchOfflineKeepTheChoicesRedeemACodeAndSignOut() {
        // A fresh account created on the host's server for this test; its account label below
        // reads as an expired trial.
        Account user = AppHost.server().addAccount("settings@example.com", "set-tings", "Sam", "Settings");
        Task task = Task.launch();
        StartApp.signIn(task, user.email, user.password);
        task.top().findViewById(R.id.accept).performClick();
        TabActivity home = (TabActivity) task.top();
        openSettings(home);
        Activity settings = task.top();
        assertEquals(user.email, text(settings, R.id.email));
        assertEquals("Account: Trial (expired)", text(settings, R.id.accountLabel));
        assertEquals("Online", text(settings, R.id.connectedStateText));

        settings.findViewById(R.id.connectedStateOfflineButton).performClick();
        AppHost.waitFor("offline", () -> text(settings, R.id.connectedStateText).equals("Offline"));
        // List positions: 1 for background sync and 2 for the other two settings. After reopening,
        // these show as Wi-Fi only, Every 30 minutes and Always.
        choose(settings, R.id.backgroundSyncButton, 1);
        choose(settings, R.id.refreshIntervalButton, 2);
        choose(settings, R.id.highQualityButton, 2);
        back(task);
        // Back on Home, the dashboard must show the offline notice, which is found by collecting
        // every text in Home's window.
        AppHost.waitFor("the dashboard's offline notice", () -> StartApp.texts(home.getWindow().getDecorView(), new java.util.ArrayList<>()).contains("You're offline"));

        // A second settings screen is opened, and the values it shows must match the choices made
        // on the first.
        openSettings(home);
        Activity again = task.top();
        assertEquals("Wi-Fi only", text(again, R.id.backgroundSyncValue));
        assertEquals("Every 30 minutes", text(again, R.id.refreshIntervalLabel));
        assertEquals("Always", text(again, R.id.highQualityValue));
        assertEquals("Offline", text(again, R.id.connectedStateText));
        // Without a network, going online fails: the screen is back at Offline, ready to try again.
        ConnectivityManager connectivity = again.getSystemService(ConnectivityManager.class);
        // The current network is saved so it can be restored after the failed attempt.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        again.findViewById(R.id.connectedStateOnlineButton).performClick();
        // Idling the main looper lets the attempt run and fail before the screen is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Offline", text(again, R.id.connectedStateText));
        assertTrue(again.findViewById(R.id.connectedStateOnlineButton).isEnabled());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        again.findViewById(R.id.connectedStateOnlineButton).performClick();
        AppHost.waitFor("online", () -> text(again, R.id.connectedStateText).equals("Online"));

        again.findViewById(R.id.redeemGiftCardButton).performClick();
        Activity redeem = task.top();
        // Each code gets its own answer, though the answer dialog is built once and shown again.
        for (String code : new String[] {"NOT-A-CODE", "GIFT-2024-ABCD"}) {
            ((TextView) redeem.findViewById(R.id.redemption_code)).setText(code);
            redeem.findViewById(R.id.redeemCode_SubmitButton).performClick();
            // The wait needs isShowing and the title as well as a non-null dialog, because the
            // same dialog object is reused and could still be the one from the previous code.
            AppHost.waitFor("the answer to " + code, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && "Invalid Code".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
            AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
            // The message must name the code just typed, which shows that the reused dialog's text
            // was updated.
            assertEquals("The code " + code + " is not valid.", shadowOf(answer).getMessage().toString());
            answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // OK closes the answer but leaves the redeem screen open for another try.
            assertTrue(task.top() == redeem && !redeem.isFinishing());
        }
        back(task);

        // Signing out must close Home and clear the sign-in, so that a new start opens the sign-in
        // screen.
        again.findViewById(R.id.signOutButton).performClick();
        task.settle();
        assertTrue(home.isFinishing());
        assertTrue(Task.launch().top() instanceof SigninActivity);
    }

    /** Opens Home's options menu and taps Settings, as the user does. */
    private static void openSettings(Activity home) {
        home.openOptionsMenu();
        Menu menu = shadowOf(home).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Checks every item's title and triggers the one titled Settings; if no item matches,
            // nothing opens.
            if (menu.getItem(i).getTitle().toString().equals("Settings")) menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the setting's button and the list item at the position in the dialog it opens. */
    private static void choose(Activity settings, int button, int item) {
        settings.findViewById(button).performClick();
        // clickOnItem acts on the latest alert dialog, which is the list the button just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static void back(Task task) {
        // Back is pressed on whatever is on top, and the task is then settled so that the activity
        // below is in place before the next step.
        StartApp.pressBack(task.top());
        task.settle();
    }
}
