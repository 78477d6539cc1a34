// Stand-in for the Android support library (design), which no registry here serves: a bar at the bottom of the
// activity's window with its text and, when it has a listener, an action button; it goes away after its duration,
// when its action is clicked, or when another one is shown.
package android.support.design.widget;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Snackbar {

    public static final int LENGTH_LONG = 0;
    private static final int LONG_MS = 2750;
    private static Snackbar shown = null;

    private final ViewGroup parent;
    private final LinearLayout bar;
    private final Button action;

    private Snackbar(ViewGroup parent, CharSequence text) {
        this.parent = parent;
        bar = new LinearLayout(parent.getContext());
        bar.setBackgroundColor(0xff323232);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView tv = new TextView(parent.getContext());
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setPadding(24, 24, 24, 24);
        bar.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        action = new Button(parent.getContext());
        action.setVisibility(View.GONE);
        bar.addView(action);
    }

    /**
     * Duration is ignored: every bar stays 2750 ms, unlike the library, which honours each length.
     */
    public static Snackbar make(View view, CharSequence text, int duration) {
        return new Snackbar((ViewGroup) view.getRootView().findViewById(android.R.id.content), text);
    }

    public Snackbar setAction(CharSequence text, final View.OnClickListener listener) {
        if (listener != null) {
            action.setText(text);
            action.setVisibility(View.VISIBLE);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    listener.onClick(view);
                }
            });
        }
        return this;
    }

    public void show() {
        if (shown != null) shown.dismiss();
        shown = this;
        parent.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        bar.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, LONG_MS);
    }

    private void dismiss() {
        parent.removeView(bar);
        if (shown == this) shown = null;
    }
}
