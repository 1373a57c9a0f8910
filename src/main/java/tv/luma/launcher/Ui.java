/*
 * Shared colour palette and helpers for building views in code. glass() and textColors() are meant
 * as a pair. A focused view gets a light, nearly opaque fill with dark BG text, and an idle view
 * gets a faint translucent fill with WHITE text. Both state lists put the focused entry first,
 * because the first matching state wins and the empty state matches everything.
 */
package tv.luma.launcher;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.TextView;

final class Ui {
    static final int WHITE = Color.rgb(245, 247, 252);
    static final int MUTED = Color.rgb(167, 178, 197);
    static final int GOLD = Color.rgb(232, 203, 166);
    static final int BG = Color.rgb(8, 13, 24);

    /**
     * Rounds to the nearest pixel. For example, at density 2, 1.5 dp becomes 3 px.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable round(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    static TextView text(Context context, String value, float size, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        // The float overload takes sp, so text follows the user's font scale.
        view.setTextSize(size);
        view.setTextColor(color);
        view.setFontFeatureSettings("kern");
        view.setIncludeFontPadding(false);
        return view;
    }

    static void medium(TextView view) {
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    static void glass(View view, int radiusDp) {
        Context context = view.getContext();
        // The corner radius and the 1 dp stroke are converted from dp here, so callers pass dp
        // values.
        GradientDrawable idle = round(0x30222e43, dp(context, radiusDp));
        idle.setStroke(dp(context, 1f), 0x22ffffff);
        GradientDrawable focused = round(0xe6e6dfd3, dp(context, radiusDp));
        focused.setStroke(dp(context, 1f), 0xffffffff);
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[]{android.R.attr.state_focused}, focused);
        state.addState(new int[0], idle);
        view.setBackground(state);
    }

    static ColorStateList textColors() {
        return new ColorStateList(new int[][]{{android.R.attr.state_focused}, {}}, new int[]{BG, WHITE});
    }
}
