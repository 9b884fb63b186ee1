/*
 * Drives an in-app rating prompt. It keeps a small record in the private preferences file
 * STATE_DATA: a random flow of 0 or 1, a session counter and an askForReview flag. From that
 * record it decides whether a prompt may appear, then runs a chain of full-screen dialogs.
 * showReviewDialog opens the first dialog and shows the black overlay; its yes leads to a second
 * dialog, and its no leads to a feedback form, as does the second dialog's no. Each button logs a
 * rate_report analytics event tagged with the flow and the caller's position string, and every
 * path that ends the chain hides the overlay again.
 */
package review;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.eweapons.gunsweaponsimulator.R;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class RateManager {
    /**
     * Name of the private preferences file that holds flow, sessionCount and askForReview; every
     * getter and setter here opens it by this name.
     */
    public static final String STATE_DATA = "RATE_MANAGER_DATA";
    private Activity mActivity;
    /**
     * Set by showReviewMainDialog and never cleared in this class, so once a prompt has opened,
     * both can-show checks return false for the rest of this object's life.
     */
    private boolean showedInThisSession = false;
    private Dialog reviewMainDialog, feedbackDialog, reviewSecondDialog;
    /**
     * Overlay view taken from the activity layout; it is made visible when the review chain starts
     * and set to GONE when the chain ends, always through runOnUiThread.
     */
    private LinearLayout black;
    private String currentLanguage = "en";
    public RateManager(Activity activity){
        this.mActivity = activity;
        // Looked up once here, so the activity's content view must already contain black_rate when
        // the constructor runs, or black stays null.
        black = mActivity.findViewById(R.id.black_rate);

        // A flow is picked only while the stored value is still the -1 default, and is then kept
        // across runs, so a user stays in one group; nextInt(100) % 2 gives 0 or 1, e.g. a draw of
        // 57 stores 1.
        if (getFlow() == -1) {
            Random random = new Random();
            int flow = random.nextInt(100);
            setFlow(flow % 2);
        }
        initKeyBoardListener();
    }

    /**
     * Sends one rate_report event whose map has two entries: the flow number as key mapped to the
     * event name, and "position" mapped to the caller's tag. For flow 1 and a yes on the first
     * dialog that is {"1": "first_dialog_yes", "position": position}. Logging runs on AsyncTask's
     * serial executor, off the UI thread.
     */
    private void addFlurryEvent(String flow, String eventName, String position){
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put(flow, eventName);
        eventParams.put("position", position);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                FlurryAgent.logEvent("rate_report", eventParams);
            }
        });
    }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / DENSITY_DEFAULT (160) is the dp scale. For example, at 480 dpi the factor
        // is 3, so 16 dp becomes 48 px.
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Returns the text of resourceId as it reads in requestedLocale, leaving the app's active
     * locale as it was when the call returns.
     */
    public static String getLocaleStringResource(Locale requestedLocale, int resourceId,
                                                 Context context) {
        String result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // On API 17 and up a copy of the configuration builds a separate context, so the
            // shared Resources object is never modified.
            Configuration config = new Configuration(context.getResources().getConfiguration());
            config.setLocale(requestedLocale);
            result = context.createConfigurationContext(config).getText(resourceId).toString();
        } else {
            Resources resources = context.getResources();
            Configuration conf = resources.getConfiguration();
            // Older APIs have no configuration context, so the shared Resources are switched to
            // the requested locale, read, then switched back to the saved locale.
            Locale savedLocale = conf.locale;
            conf.locale = requestedLocale;
            resources.updateConfiguration(conf, null);

            result = resources.getString(resourceId);

            conf.locale = savedLocale;
            resources.updateConfiguration(conf, null);
        }

        return result;
    }

    public boolean canShowReview() {
        int count = getSessionCount();
        // True only when the stored count is exactly 2, 3, 4, 5 or 15, no prompt has opened in
        // this session, and prompts are still allowed; e.g. a count of 6 returns false even with
        // askForReview true.
        if (!showedInThisSession && getAskForReview() && (count == 2 || count == 3 || count == 4 || count == 5 || count == 15))
        {
            return true;
        }
        return false;
    }


    /**
     * Attaches a global layout listener to the decor view that compares successive heights of the
     * visible window frame to tell whether the soft keyboard opened or closed; the result is only
     * logged. Any exception or error during setup or inside the callback is swallowed.
     */
    private void initKeyBoardListener() {
        try {
            View contentView = mActivity.getWindow().getDecorView();
// Set up a listener for layout changes
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        // Declare a rect at the class level that's going to be re-used for
                        // storing the result of getWindowVisibleDisplayFrame(rect)
                        // to avoid allocating an object on the heap every time
                        private final Rect windowVisibleDisplayFrame = new Rect();

                        // Keep track of the last visible height in order to detect
                        // if it has changed
                        private int lastVisibleDecorViewHeight;

                        // Method called by OnGlobalLayoutListener callback
                        public void onGlobalLayout() {
                            try {
                                // Retrieve visible rectangle inside window
                                contentView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
                                final int visibleDecorViewHeight = windowVisibleDisplayFrame.height();

                                // Decide whether keyboard is visible or not
                                if (lastVisibleDecorViewHeight != 0) {
                                    // A change must exceed 150 px either way to count, which
                                    // ignores small layout shifts; e.g. a drop from 1920 to 1100
                                    // logs SHOW, while 1920 to 1850 logs nothing.
                                    if (lastVisibleDecorViewHeight > visibleDecorViewHeight + 150) {
                                        Log.e("KeyboardListener", "SHOW");
                                    } else if (lastVisibleDecorViewHeight + 150 < visibleDecorViewHeight) {
                                        Log.e("KeyboardListener", "HIDE");
                                    }
                                }
                                lastVisibleDecorViewHeight = visibleDecorViewHeight;
                            } catch (Exception r) {
                            }
                            catch (Error r) {
                            }
                        }
                    }
            );
        } catch (Exception r) {
        }
        catch (Error r) {
        }


    }
    public boolean canShowReviewOnBack() {
        // Unlike canShowReview this ignores the count, so it is true on any session until a prompt
        // opens in this session or askForReview is set false.
        getSessionCount();
        if (!showedInThisSession && getAskForReview())
        {
            return true;
        }
        return false;
    }
    public boolean getAskForReview() {
        SharedPreferences prefs = mActivity.getSharedPreferences(STATE_DATA, Activity.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to true, so a fresh install may be asked; only setAskForReview(false) stops
            // further prompts.
            return prefs.getBoolean("askForReview", true);
        }
        return true;
    }

    public int getFlow() {
        int flow = -1;
        SharedPreferences prefs = mActivity.getSharedPreferences(STATE_DATA, Activity.MODE_PRIVATE);
        if (prefs != null) {
            // -1 means no flow has been stored yet, and the constructor depends on that value to
            // know it must pick one.
            flow = prefs.getInt("flow", -1);
        }
        return flow;
    }

    public int getSessionCount() {
        int count = 0;
        SharedPreferences prefs = mActivity.getSharedPreferences(STATE_DATA, Activity.MODE_PRIVATE);
        if (prefs != null) {
            // Starts at 0 and rises by exactly one per setSessionCount call.
            count = prefs.getInt("sessionCount", 0);
        }
        return count;
    }

    protected void sendEmail(String body) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The package name is appended to the body text so each message names the app it came
        // from; the body is encoded so that "&", "#" or "?" in it can't cut the mailto short.
        Uri data = Uri.parse("mailto:?subject=Feedback&body=" + Uri.encode(body + "\n\n" + mActivity.getPackageName()) + "&to=feedback@mail.example");
        intent.setData(data);
        mActivity.startActivity(Intent.createChooser(intent, "Send mail..."));
    }

    public void setAskForReview(boolean isAsk) {
        SharedPreferences prefs = mActivity.getSharedPreferences(STATE_DATA, Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("askForReview", isAsk);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // an immediate getAskForReview already sees the new value.
        ed.apply();
    }

    public void setFlow(int flow) {
        SharedPreferences prefs = mActivity.getSharedPreferences(STATE_DATA, Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("flow", flow);
        ed.apply();
    }

    public void setSessionCount() {
        SharedPreferences prefs = mActivity.getSharedPreferences(STATE_DATA, Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        // The new value is the stored count plus one, e.g. 4 becomes 5, which is still a count
        // canShowReview accepts.
        int currentCount = getSessionCount();
        ed.putInt("sessionCount", currentCount + 1);
        ed.apply();
    }

    /**
     * Builds and shows the feedback form. With cancel and outside touches disabled, it closes only
     * through the send or close button.
     */
    public void showFeedbackDialog(final String position) {
        feedbackDialog = new Dialog(mActivity,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        feedbackDialog.setContentView(R.layout.feedback_dialog);
        feedbackDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        feedbackDialog.setCancelable(false);
        feedbackDialog.setCanceledOnTouchOutside(false);

        Window window = feedbackDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);


        final EditText message = feedbackDialog.findViewById(R.id.feedback_text);

        try {
            // Takes focus away from the text field as the form opens; any failure here is ignored
            // and the dialog still shows.
            message.getParent().clearChildFocus(message);
        } catch (Exception e){
        }
        message.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Log.e("dialogKeyboardTest","onFocusChange: true");
                } else {
                    Log.e("dialogKeyboardTest","onFocusChange: false");
                }
            }
        });
        View btnSend = feedbackDialog.findViewById(R.id.btn_send);

        btnSend.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Empty text does nothing and the form stays open; any non-empty text,
                        // even only spaces, dismisses the form, turns prompts off, opens the mail
                        // chooser and logs the event.
                        if (!message.getText().toString().equals("")){
                            feedbackDialog.dismiss();
                            setAskForReview(false);
                            sendEmail(message.getText().toString());
                            addFlurryEvent(getFlow() + "", "feedback_send", position);
                        }
                    }
                });

        View closeDialog = feedbackDialog.findViewById(R.id.close_dialog);
        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAskForReview(false);
                feedbackDialog.dismiss();
                addFlurryEvent(getFlow() + "", "feedback_dialog_close", position);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        black.setVisibility(View.GONE);
                    }
                });
            }
        });
        // Every dismissal, including the one after a send, hides the overlay, so the send path
        // needs no hide of its own.
        feedbackDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.e("dismissTest123","onDismiss: ");
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        black.setVisibility(View.GONE);
                    }
                });
            }
        });
        feedbackDialog.show();
    }

    public void showInAppReview() {
        Log.e("reviewTest123","showInAppReview: "+ 4);
    }

    /**
     * The first dialog is built and shown, then the overlay is made visible through runOnUiThread,
     * which runs the change at once when already on the UI thread.
     */
    public void showReviewDialog(final String position) {
        showReviewMainDialog(position);
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                black.setVisibility(View.VISIBLE);
            }
        });
    }

    public void showReviewMainDialog(final String position) {
        // Marked before the dialog is built, so both can-show checks turn false for this session
        // even if the user never answers.
        showedInThisSession = true;
        reviewMainDialog = new Dialog(mActivity,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        reviewMainDialog.setContentView(R.layout.review_main_dialog);
        reviewMainDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        reviewMainDialog.setCancelable(false);
        reviewMainDialog.setCanceledOnTouchOutside(false);

        Window window = reviewMainDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);

        View btnNo = reviewMainDialog.findViewById(R.id.btn_no);
        btnNo.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // No moves straight to the feedback form; the overlay stays visible across
                        // the switch between dialogs.
                        reviewMainDialog.dismiss();
                        showFeedbackDialog(position);
                        addFlurryEvent(getFlow() + "", "first_dialog_no", position);
                    }
                });

        View btnYes = reviewMainDialog.findViewById(R.id.btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reviewMainDialog.dismiss();
                // Yes leads to the second dialog and leaves askForReview unchanged, so closing the
                // chain later still decides it.
                showReviewSecondDialog(position);
                addFlurryEvent(getFlow() + "", "first_dialog_yes", position);
            }
        });

        reviewMainDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.e("dismissTest123","onDismiss: ");
            }
        });
        reviewMainDialog.show();
    }

    public void showReviewSecondDialog(final String position) {
        reviewSecondDialog = new Dialog(mActivity,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        reviewSecondDialog.setContentView(R.layout.review_second_dialog);
        reviewSecondDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        reviewSecondDialog.setCancelable(false);
        reviewSecondDialog.setCanceledOnTouchOutside(false);

        Window window = reviewSecondDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);

        View btnNo = reviewSecondDialog.findViewById(R.id.btn_no);
        btnNo.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // As on the first dialog, no hands over to the feedback form with the
                        // overlay still showing.
                        reviewSecondDialog.dismiss();
                        showFeedbackDialog(position);
                        addFlurryEvent(getFlow() + "", "second_dialog_no", position);
                    }
                });

        View btnYes = reviewSecondDialog.findViewById(R.id.btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Besides the feedback form's send and close buttons, this is the only place that
                // sets askForReview to false.
                setAskForReview(false);
                reviewSecondDialog.dismiss();
                showInAppReview();
                addFlurryEvent(getFlow() + "", "second_dialog_yes", position);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        black.setVisibility(View.GONE);
                    }
                });
            }
        });

        View btnLater = reviewSecondDialog.findViewById(R.id.btn_later);
        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Later hides the overlay but leaves askForReview true, so a later session can
                // prompt again when canShowReview's count allows.
                reviewSecondDialog.dismiss();
                addFlurryEvent(getFlow() + "", "second_dialog_later", position);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        black.setVisibility(View.GONE);
                    }
                });

            }
        });
        reviewSecondDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.e("dismissTest123","onDismiss: ");
            }
        });
        reviewSecondDialog.show();
    }
}
