/*
 * Drives MainActivity under Robolectric to pin down the rating prompt: which sessions prompt, what
 * each button does, and what is stored and reported. Each start() launches a new activity and
 * counts one session, and the state RateManager saves carries over between starts within a test.
 * Dialogs are read through ShadowDialog, and each click is followed by idling the main looper.
 * Reported events are found in the log lines that FlurryAgent writes.
 */
package com.eweapons.gunsweaponsimulator;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

import review.RateManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // Starts the app as its launcher does: one call is one session.
    private MainActivity start() {
        // Resolving the launcher intent and checking its class fails here if the manifest stops
        // naming MainActivity as the launcher; a missing launcher entry gives null and a
        // NullPointerException on the next line.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.eweapons.gunsweaponsimulator");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs onCreate once, so every call raises the stored session count by one.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    // The second session, whose start shows the prompt.
    private MainActivity promptAtStart() {
        start();
        return start();
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private String text() {
        return ((TextView) dialog().findViewById(R.id.textView)).getText().toString();
    }

    private void click(int id) {
        dialog().findViewById(id).performClick();
        // Runs the work that the click posted to the main looper, so a dismissal or the next
        // dialog is visible before the test asserts.
        shadowOf(getMainLooper()).idle();
    }

    private int overlay(MainActivity activity) {
        return activity.findViewById(R.id.black_rate).getVisibility();
    }

    private boolean asking(MainActivity activity) {
        // A fresh RateManager reads only the stored state, so this shows what the dialog's own
        // manager saved.
        return new RateManager(activity).getAskForReview();
    }

    // Sessions 3 to 5 would prompt while the app still asks.
    private void assertNoLaterPrompt() {
        int shown = ShadowDialog.getShownDialogs().size();
        // After promptAtStart these are sessions 3, 4 and 5, which prompt at start while asking is
        // on. Each one must show no dialog and let Back finish.
        for (int session = 0; session < 3; session++) {
            MainActivity later = start();
            later.onBackPressed();
            assertTrue(later.isFinishing());
        }
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    // The answer closed its dialog and the overlay, and reported its event.
    private void assertAnswered(MainActivity activity, boolean stillAsking, String event) throws InterruptedException {
        assertFalse(dialog().isShowing());
        assertEquals(View.GONE, overlay(activity));
        assertEquals(stillAsking, asking(activity));
        // The key is the flow number, so only "=event" is matched, for example
        // "0=second_dialog_yes" or "1=second_dialog_yes".
        awaitEvent("=" + event);
    }

    // The Flurry call runs on AsyncTask's background thread, so its log line comes a little later.
    private void awaitEvent(String... parts) throws InterruptedException {
        // Polls every 20 ms for up to 5 seconds. A line matches when it begins with the event name
        // and a space and contains every part in any order, as in "rate_report {1=first_dialog_no,
        // position=back}".
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
                boolean all = item.msg.startsWith("rate_report ");
                for (String part : parts) {
                    all &= item.msg.contains(part);
                }
                if (all) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        fail("no rate_report event with " + String.join(", ", parts) + " in " + ShadowLog.getLogsForTag("FlurryAgent"));
    }

    @Test
    public void startCountsTheSessionAndPromptsOnBackOrInAQualifyingSession() {
        MainActivity first = start();
        assertEquals(View.GONE, overlay(first));
        assertNull(dialog());

        first.onBackPressed();
        // The first session does not prompt at start, but Back shows the prompt and overlay and
        // keeps the activity.
        assertFalse(first.isFinishing());
        assertNotNull(dialog().findViewById(R.id.btn_yes));
        assertEquals(View.VISIBLE, overlay(first));

        // The second session prompts at start without any Back press.
        MainActivity second = start();
        assertTrue(dialog().isShowing());
        assertEquals(View.VISIBLE, overlay(second));
    }

    @Test
    public void flowIsStoredOnceAsZeroOrOne() {
        // The flow is chosen on the first run and must stay the same over the next ten sessions.
        int flow = new RateManager(start()).getFlow();
        assertTrue(flow == 0 || flow == 1);
        for (int session = 0; session < 10; session++) {
            assertEquals(flow, new RateManager(start()).getFlow());
        }
    }

    @Test
    public void eachStartRaisesTheStoredSessionCount() {
        start();
        start();
        MainActivity third = start();
        assertEquals(3, new RateManager(third).getSessionCount());
        // The count is kept under "sessionCount" in the STATE_DATA preferences (mode 0 is
        // private). Three starts give 3, so it begins at 0 and adds one per onCreate.
        assertEquals(3, third.getSharedPreferences(RateManager.STATE_DATA, 0).getInt("sessionCount", 0));
    }

    @Test
    public void promptsOnlyInSessions2To5And15() {
        StringBuilder prompted = new StringBuilder();
        // Records each session whose start raised the number of shown dialogs. Sessions 1, 6 to 14
        // and 16 must not prompt at start.
        for (int session = 1; session <= 16; session++) {
            int shown = ShadowDialog.getShownDialogs().size();
            start();
            if (ShadowDialog.getShownDialogs().size() > shown) {
                prompted.append(session).append(' ');
            }
        }
        assertEquals("2 3 4 5 15 ", prompted.toString());
    }

    @Test
    public void promptsOncePerSession() {
        MainActivity first = start();
        first.onBackPressed();
        first.onBackPressed();
        assertTrue(first.isFinishing());

        MainActivity second = start();
        second.onBackPressed();
        assertTrue(second.isFinishing());
        // One dialog comes from session 1's first Back, the other from session 2's start. Each
        // later Back finishes, because a session prompts at most once.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void promptYesOpensTheSecondAsk() {
        promptAtStart();
        assertEquals(string(R.string.rate_question), text());
        click(R.id.btn_yes);
        // Yes on the first question keeps a dialog showing, now with the second question and a
        // Later button.
        assertEquals(string(R.string.rate_second), text());
        assertTrue(dialog().isShowing());
        assertNotNull(dialog().findViewById(R.id.btn_later));
    }

    @Test
    public void secondYesReviewsAndStopsAsking() throws InterruptedException {
        MainActivity activity = promptAtStart();
        click(R.id.btn_yes);
        click(R.id.btn_yes);
        // Only the review path writes to the reviewTest123 tag.
        assertFalse(ShadowLog.getLogsForTag("reviewTest123").isEmpty());
        assertAnswered(activity, false, "second_dialog_yes");
        assertNoLaterPrompt();
    }

    @Test
    public void secondLaterAsksAgainInTheNextQualifyingSession() throws InterruptedException {
        MainActivity activity = promptAtStart();
        click(R.id.btn_yes);
        click(R.id.btn_later);
        // Later leaves asking on, so session 3 prompts again at start.
        assertAnswered(activity, true, "second_dialog_later");

        int shown = ShadowDialog.getShownDialogs().size();
        start();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void secondNoOpensFeedback() throws InterruptedException {
        promptAtStart();
        click(R.id.btn_yes);
        // No on the second question opens the feedback form and still reports an event.
        click(R.id.btn_no);
        assertNotNull(dialog().findViewById(R.id.feedback_text));
        awaitEvent("=second_dialog_no");
    }

    @Test
    public void sendMailsTheFeedbackAndStopsAsking() throws InterruptedException {
        MainActivity activity = promptAtStart();
        // No on the first question goes straight to the feedback form.
        click(R.id.btn_no);
        ((EditText) dialog().findViewById(R.id.feedback_text)).setText("More guns & maps? #1");
        click(R.id.btn_send);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        Uri fields = Uri.parse("mailto://" + mail.getData().getEncodedSchemeSpecificPart());
        // The body is the typed text, a blank line, then the package name.
        assertEquals("More guns & maps? #1\n\ncom.eweapons.gunsweaponsimulator", fields.getQueryParameter("body"));
        assertEquals("feedback@mail.example", fields.getQueryParameter("to"));

        assertAnswered(activity, false, "feedback_send");
        assertNoLaterPrompt();
    }

    @Test
    public void sendWithoutTextKeepsTheFeedbackOpen() {
        MainActivity activity = promptAtStart();
        click(R.id.btn_no);
        // With the feedback empty, Send starts nothing and changes no state.
        click(R.id.btn_send);
        assertTrue(dialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, overlay(activity));
        assertTrue(asking(activity));
    }

    @Test
    public void closeStopsAsking() throws InterruptedException {
        MainActivity activity = promptAtStart();
        click(R.id.btn_no);
        // Closing the feedback form also ends asking for good.
        click(R.id.close_dialog);
        assertAnswered(activity, false, "feedback_dialog_close");
        assertNoLaterPrompt();
    }

    @Test
    public void buttonsReportTheFlowEventAndPosition() throws InterruptedException {
        MainActivity activity = start();
        activity.onBackPressed();
        click(R.id.btn_no);
        int flow = new RateManager(activity).getFlow();
        // The key is the stored flow, and the position is the argument given to showReviewDialog,
        // here "back" because Back opened the prompt.
        awaitEvent(flow + "=first_dialog_no", "position=back");
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void convertsDpAtTheDisplayDensity() {
        // xxhdpi has a density of 3, so 16 dp gives 48 px.
        assertEquals(48f, RateManager.convertDpToPixel(16f, start()), 0f);
    }

    @Test
    public void readsAStringInTheAskedLocale() {
        MainActivity activity = start();
        // The Spanish string is read even though the device locale is unchanged.
        assertEquals("Más tarde", RateManager.getLocaleStringResource(new Locale("es"), R.string.later, activity));
        assertEquals("Later", RateManager.getLocaleStringResource(Locale.ENGLISH, R.string.later, activity));
    }

    @Test
    @Config(qualifiers = "h470dp")
    public void keyboardListenerLogsLargeChangesOfTheVisibleHeight() {
        View decor = start().getWindow().getDecorView();
        // Shrinking from 470 to 300 dp logs SHOW. The further 10 dp drop to 290 logs nothing, and
        // growing back to 470 logs HIDE.
        resize(decor, "h300dp");
        resize(decor, "h290dp");
        resize(decor, "h470dp");
        StringBuilder logged = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KeyboardListener")) {
            logged.append(item.msg).append(' ');
        }
        assertEquals("SHOW HIDE ", logged.toString());
    }

    private void resize(View decor, String qualifiers) {
        // Changing the qualifiers resizes the screen, and the layout pass with idling makes the
        // listener see the new visible height.
        RuntimeEnvironment.setQualifiers(qualifiers);
        decor.requestLayout();
        shadowOf(getMainLooper()).idle();
    }
}
