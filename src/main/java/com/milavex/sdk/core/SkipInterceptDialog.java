/*
 * Shows a non-cancelable translucent dialog asking the user to continue or exit. It loads its
 * layout by resource name, then fills the title and buttons from a params map, from a countdown
 * message, or from default reward text, in that order of precedence. Touches on the continue
 * button are copied as a down and up pair and passed to the SkipListener's onContinue, then
 * recycled. Exit calls onExit. Both buttons dismiss the dialog, while the back key and outside
 * touches are ignored.
 */
package com.milavex.sdk.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

public class SkipInterceptDialog extends Dialog {
    private SkipListener listener;
    /**
     * -1 means no countdown; only the int constructor sets another value.
     */
    private int countdownSeconds = -1;
    private HashMap params;
    private TextView titleView;
    private TextView continueView;
    private TextView exitView;

    public SkipInterceptDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
    }

    public SkipInterceptDialog(Context context, int seconds) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.countdownSeconds = seconds;
    }

    public SkipInterceptDialog(Context context, HashMap merge) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.params = merge;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {
            // 检查Context是否有效
            Context context = this.getContext();
            // On a null context, or a finishing or destroyed activity, onCreate returns before
            // setting content, which leaves an empty dialog.
            if (context == null) {
                AdLog.error("SkipInterceptDialog", "Context is null in onCreate");
                return;
            }
            
            // 检查Activity状态（如果context是Activity）
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    AdLog.error("SkipInterceptDialog", "Activity is finishing or destroyed in onCreate");
                    return;
                }
            }
            
            // Feature 1 is FEATURE_NO_TITLE, and it has to be requested before setContentView.
            this.requestWindowFeature(1);
            // getIdentifier looks the layout up by name in the app's package and returns 0 if no
            // such layout exists.
            int layoutId = context.getResources()
                    .getIdentifier("milavex_dialog_skip_intercept", "layout", context.getPackageName());
            this.setContentView(layoutId);
            this.bindViews();
            this.bindClickListeners();
            // Each constructor sets at most one of params or countdownSeconds, so only one of
            // these branches ever has data to show.
            if (this.params != null) {
                // Values that are not CharSequence throw ClassCastException here, which the catch
                // below logs.
                this.titleView.setText((CharSequence) this.params.get("title"));
                this.continueView.setText((CharSequence) this.params.get("continueText"));
                // Exit text is replaced only when it is non-empty; otherwise the layout's own text
                // stays.
                if (!TextUtils.isEmpty((CharSequence) this.params.get("exitText"))) {
                    this.exitView.setText((CharSequence) this.params.get("exitText"));
                }
            } else if (this.countdownSeconds != -1) {
                this.showCountdownText();
            } else {
                this.titleView.setText("打开广告即可获得奖励，退出将无奖励");
                this.continueView.setText("打开广告");
            }

            // These are set last, so an exception above leaves the dialog cancelable.
            this.setCancelable(false);
            this.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            AdLog.error("SkipInterceptDialog", "Error in onCreate: " + e.getMessage());
        }
    }

    private void bindViews() {
        this.titleView = (TextView) this.findViewById(ResourceHelper.getId(this.getContext(), "dialog_title"));
        this.continueView = (TextView) this.findViewById(ResourceHelper.getId(this.getContext(), "dialog_continue_btn"));
        this.exitView = (TextView) this.findViewById(ResourceHelper.getId(this.getContext(), "dialog_exit_btn"));
    }

    private void bindClickListeners() {
        if (this.continueView != null) {
            // Slot 0 holds the latest ACTION_DOWN copy and slot 1 the latest ACTION_UP copy; the
            // touch and click lambdas share this array.
            final MotionEvent[] events = new MotionEvent[2];
            // The touch listener returns false, so the view still handles the touch and fires the
            // click.
            this.continueView.setOnTouchListener((view, event) -> SkipInterceptDialog.recordTouch(events, view, event));
            this.continueView.setOnClickListener(view -> SkipInterceptDialog.this.onContinueClicked(events, view));
        }

        if (this.exitView != null) {
            this.exitView.setOnClickListener(view -> onExitClicked(view));
        }

    }

    private void showCountdownText() {
        if (this.titleView != null) {
            // For 5 this gives "再看5秒，即可获得奖励", with the 5 and the two characters 奖励 coloured red.
            String fullText = "再看" + this.countdownSeconds + "秒，即可获得奖励";
            SpannableString spannableString = new SpannableString(fullText);
            String countdownStr = String.valueOf(this.countdownSeconds);
            // The first match is the inserted number, because the surrounding text contains no
            // digits.
            int startIndex = fullText.indexOf(countdownStr);
            if (startIndex != -1) {
                int endIndex = startIndex + countdownStr.length();
                spannableString.setSpan(new ForegroundColorSpan(Color.RED), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            int rewardStartIndex = fullText.indexOf("奖励");
            if (rewardStartIndex != -1) {
                // 2 is the length of "奖励".
                int rewardEndIndex = rewardStartIndex + 2;
                spannableString.setSpan(new ForegroundColorSpan(Color.RED), rewardStartIndex, rewardEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            this.titleView.setText(spannableString);
        }

    }

    private void onContinueClicked(MotionEvent[] events, View v) {
        AdLog.info("SkipInterceptDialog", "Continue watching clicked");
        if (this.listener != null) {
            // Either event may be null if the click did not come from a recorded touch, and the
            // listener must copy any event it keeps because both are recycled right after it
            // returns.
            this.listener.onContinue(v, events[0], events[1]);
        }

        if (events[0] != null) {
            events[0].recycle();
            events[0] = null;
        }

        if (events[1] != null) {
            events[1].recycle();
            events[1] = null;
        }

        this.dismiss();
    }

    private void onExitClicked(View v) {
        AdLog.info("SkipInterceptDialog", "Exit confirmed clicked");
        if (this.listener != null) {
            this.listener.onExit();
        }

        this.dismiss();
    }

    /**
     * Action 0 is ACTION_DOWN and 1 is ACTION_UP; each new one recycles the previous copy and
     * stores a fresh obtain copy, because the framework reuses the original event.
     */
    private static boolean recordTouch(MotionEvent[] events, View v, MotionEvent event) {
        if (event == null) {
            return false;
        } else {
            if (event.getAction() == 0) {
                if (events[0] != null) {
                    events[0].recycle();
                }

                events[0] = MotionEvent.obtain(event);
            } else if (event.getAction() == 1) {
                if (events[1] != null) {
                    events[1].recycle();
                }

                events[1] = MotionEvent.obtain(event);
            }

            return false;
        }
    }

    public void setListener(SkipListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is KEYCODE_BACK, and returning true consumes it so the back key cannot close
        // the dialog.
        if (keyCode == 4) {
            AdLog.info("SkipInterceptDialog", "Back key pressed, but disabled");
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
