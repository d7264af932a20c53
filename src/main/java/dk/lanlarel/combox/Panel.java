/*
 * Builds the app's views in code from one shared palette and a display context, converting every
 * size from dp to pixels through dp. Small helpers (box, pad, bg, label, icon, spacer, weight) are
 * combined into larger pieces. card adds a titled, divided section to a pane and returns it, so
 * callers can append data rows or buttons to it. button and tab run a caller's Runnable when
 * clicked. Nothing is cached: each call creates fresh views.
 */
package dk.lanlarel.combox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Panel {
    /**
     * Fixed colours as packed ARGB ints, shared by the builders below.
     */
    static final int INK = 0xFF19251C;
    static final int GREEN = 0xFF205A30;
    static final int AMBER = 0xFFFFB524;
    static final int PAPER = 0xFFFCFDFA;
    static final int TOP = 0xFF174827;
    static final int NAV = 0xFF101511;
    static final int HAIR = 0xFFDBE2DA;
    static final int MUTED = 0xFF526257;

    final Context ctx;

    Panel(Context context) {
        ctx = context;
    }

    /**
     * Scales by screen density and rounds to the nearest pixel; for example, 21 at density 2.75
     * gives 57.75, which rounds to 58.
     */
    int dp(int value) {
        return Math.round(value * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Only horizontal boxes get vertical centring, so the icons and labels in a row line up on
     * their middles.
     */
    LinearLayout box(boolean horizontal) {
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        if (horizontal) {
            layout.setGravity(Gravity.CENTER_VERTICAL);
        }
        return layout;
    }

    void pad(View view, int horizontal, int vertical) {
        view.setPadding(dp(horizontal), dp(vertical), dp(horizontal), dp(vertical));
    }

    /**
     * The radius is in dp. The stroke argument is a colour, not a width: the border is always 1dp
     * wide, and 0 means no border.
     */
    GradientDrawable bg(int color, int radius, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radius));
        if (stroke != 0) {
            shape.setStroke(dp(1), stroke);
        }
        return shape;
    }

    TextView label(String text, int size, int color, boolean strong) {
        TextView view = new TextView(ctx);
        view.setText(text);
        // The size is read as scaled pixels, so it follows the user's font-size setting.
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(strong ? "sans-serif-condensed" : "sans-serif",
                strong ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    ImageView icon(int resource, int color) {
        ImageView view = new ImageView(ctx);
        view.setImageResource(resource);
        view.setColorFilter(color);
        // Icons are treated as decorative; the label or content description next to them carries
        // the meaning.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    void weight(LinearLayout parent, View child) {
        // Zero width with weight 1 makes the child take all the horizontal space its siblings
        // leave.
        parent.addView(child, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    }

    void spacer(LinearLayout parent, int size) {
        // Adds an empty square view as a gap; in a horizontal row only its width matters.
        parent.addView(new View(ctx), dp(size), dp(size));
    }

    LinearLayout card(LinearLayout pane, String title, int icon) {
        LinearLayout card = box(false);
        card.setBackground(bg(PAPER, 7, 0));
        pad(card, 16, 11);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.bottomMargin = dp(8);
        pane.addView(card, cardParams);
        LinearLayout header = box(true);
        header.addView(icon(icon, GREEN), dp(21), dp(21));
        spacer(header, 9);
        header.addView(label(title, 20, INK, true));
        card.addView(header);
        divider(card);
        // The returned card already holds its header and divider, so rows the caller adds appear
        // beneath them.
        return card;
    }

    void divider(LinearLayout card) {
        View line = new View(ctx);
        line.setBackgroundColor(HAIR);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
        lineParams.setMargins(0, dp(8), 0, dp(7));
        card.addView(line, lineParams);
    }

    void data(LinearLayout pane, String name, String value, int color) {
        LinearLayout row = box(true);
        pad(row, 0, 3);
        // The weighted name label absorbs the spare width, which pushes the value to the row's end
        // edge.
        weight(row, label(name, 16, MUTED, false));
        TextView valueView = label(value, 16, color, true);
        valueView.setGravity(Gravity.END);
        row.addView(valueView);
        pane.addView(row);
    }

    Button button(String text, boolean filled, boolean activeState, Runnable action) {
        Button button = new Button(ctx);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(15);
        button.setTextColor(activeState ? INK : 0xFF6A746D);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setMinWidth(dp(92));
        button.setMinHeight(dp(46));
        button.setMinimumHeight(dp(46));
        // Removing the state list animator drops the default elevation change on press.
        button.setStateListAnimator(null);
        // The inactive state wins over filled: inactive buttons always get the grey fill, and
        // active ones get AMBER when filled or the third fill otherwise.
        int fill = !activeState ? 0xFFE6E9E5 : filled ? AMBER : 0xFFE7EEE6;
        // With a null mask, the ripple is bounded by the rounded background.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x30152618),
                bg(fill, 5, 0), null));
        pad(button, 16, 5);
        // When activeState is false the button is disabled, so the click action cannot run.
        button.setEnabled(activeState);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    View tab(String text, int icon, boolean active, Runnable action) {
        LinearLayout tab = box(false);
        View line = new View(ctx);
        line.setBackgroundColor(active ? AMBER : Color.TRANSPARENT);
        // Inactive tabs draw this 3dp top line as transparent, so every tab keeps the same height.
        tab.addView(line, LinearLayout.LayoutParams.MATCH_PARENT, dp(3));
        LinearLayout row = box(true);
        row.setGravity(Gravity.CENTER);
        row.addView(icon(icon, active ? AMBER : 0xFFD0D6D1), dp(21), dp(21));
        spacer(row, 7);
        row.addView(label(text, 15, active ? AMBER : Color.WHITE, true));
        tab.addView(row, LinearLayout.LayoutParams.MATCH_PARENT, dp(47));
        // Gives the whole tab one spoken name, since its icon is excluded from accessibility.
        tab.setContentDescription(text);
        tab.setSelected(active);
        // Focusable makes the tab reachable as one target by keyboard and accessibility
        // navigation.
        tab.setFocusable(true);
        tab.setOnClickListener(view -> action.run());
        return tab;
    }
}
