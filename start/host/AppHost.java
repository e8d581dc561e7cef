/*
 * The app's host here: runs the app's activities under Robolectric, as a person would use them -
 * it clicks, types, swipes, goes back and scans, follows the activities the app starts, waits for
 * the screens to load and prints what they show. Used by the start (StartApp) and by the tests.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import de.raldaza.paintball.StartActivity;
import de.raldaza.paintball.WebActivity;
import de.raldaza.paintball.util.MemoryCache;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.TreeSet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AppHost {

    /**
     * The activities the host runs, newest first: peek() is the one on screen, launch pushes, and
     * back or a restart of StartActivity pops and destroys.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * How many toasts have already gone into events; settle compares the shadow's running count
     * with it so that each new toast is reported once.
     */
    private int toasts;
    /**
     * The permission request last put into events, compared by identity so that a request the
     * shadow still returns is not listed again.
     */
    private ShadowActivity.PermissionsRequest lastRequest;
    /** what happened besides the screen since the last step: toasts, started intents, permission requests */
    public final List<String> events = new ArrayList<>();

    /** Starts StartActivity with these extras (none: a plain start) and waits for its first screen. */
    public static AppHost start(Bundle extras) {
        // A window 400 wide, so swipe's x coordinates 20 and 380 lie near its two edges.
        RuntimeEnvironment.setQualifiers("w400dp-h1200dp");
        // the device's own id, which the bonus card is kept under
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e7c0de0f1a2b3");
        // a new process starts with an empty cache
        MemoryCache.getInstance().clear();
        AppHost host = new AppHost();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup runs create, start, resume and visible before settle waits for loaders.
        host.launch(StartActivity.class, intent);
        host.settle();
        return host;
    }

    public Activity activity() {
        // Null once back has closed the last activity; settle and screen check for that.
        return stack.isEmpty() ? null : stack.peek().get();
    }

    private void launch(Class<? extends Activity> type, Intent intent) {
        stack.push(Robolectric.buildActivity(type, intent).setup());
    }

    /** Runs the main thread until no loading indicator shows (at most 20 s), then follows started activities. */
    public void settle() {
        // The loop ends after four rounds in a row with no loading indicator (at least four 50 ms
        // pauses, about 200 ms) or after 20 s, whichever comes first. A spinner seen resets the
        // count to 0, so a load that ends and starts the next one is still waited for.
        long end = System.nanoTime() + 20_000_000_000L;
        int quiet = 0;
        while (quiet < 4 && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = loading(root()) ? 0 : quiet + 1;
            pause();
        }
        // Only the newest text is recorded: if two toasts showed in one step, the first is not
        // listed, but the count moves past both.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            events.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Activity activity = activity();
        if (activity == null) {
            return;
        }
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // The request is only reported, not answered; a test grants the permission and taps again.
        if (request != null && request != lastRequest) {
            lastRequest = request;
            events.add("asked: " + String.join(",", request.requestedPermissions));
        }
        // One started activity is taken per settle. A StartActivity or WebActivity intent is
        // launched here, and the recursive settle picks up the next one. Other intents, such as
        // mail, view or the scanner, are only listed.
        Intent next = shadow.getNextStartedActivity();
        if (next != null) {
            events.add("started: " + describe(next));
            if (next.getComponent() != null && next.getComponent().getClassName().equals(StartActivity.class.getName())) {
                // FLAG_ACTIVITY_CLEAR_TOP: the running StartActivity ends and a new one starts
                while (!stack.isEmpty()) {
                    stack.pop().pause().stop().destroy();
                }
                // The new StartActivity gets the started intent itself, so its extras, such as the
                // rejected scan's qrcode, reach its onCreate.
                launch(StartActivity.class, next);
                settle();
            } else if (next.getComponent() != null && next.getComponent().getClassName().equals(WebActivity.class.getName())) {
                // WebActivity goes on top of the stack, so back finishes it and returns to the
                // activity below.
                launch(WebActivity.class, next);
                settle();
            }
        }
    }

    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder();
        // Explicit intents print their short class name, such as .StartActivity, and others print
        // their action; extras follow sorted by key through the TreeSet, so the line is stable and
        // tests can match it as one string.
        s.append(intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction());
        if (intent.getData() != null) {
            s.append(" ").append(intent.getData());
        }
        if (intent.getType() != null) {
            s.append(" type=").append(intent.getType());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : new TreeSet<>(extras.keySet())) {
                Object value = extras.get(key);
                // String arrays such as mail recipients are joined with commas; other values print
                // through their toString.
                s.append(" ").append(key).append("=").append(value instanceof String[] ? String.join(",", (String[]) value) : value);
            }
        }
        return s.toString();
    }

    private boolean loading(View view) {
        // isShown also checks the ancestors, so a view that is hidden or sits in a hidden parent
        // never counts as loading.
        if (view == null || !view.isShown()) {
            return false;
        }
        // Only an indeterminate ProgressBar counts; a SeekBar is also a ProgressBar but is
        // determinate, so it never holds settle up.
        if (view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (loading(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The showing dialog's window, else the activity's. */
    private View root() {
        // The latest dialog may already be dismissed; in that case the activity's window is used.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        Activity activity = activity();
        return activity == null ? null : activity.getWindow().getDecorView();
    }

    /** What the screen shows, a line a view, and what happened since the last call. */
    public String screen() {
        StringBuilder s = new StringBuilder();
        Activity activity = activity();
        if (activity == null) {
            // Events are kept while the app is closed, since only the branch below clears them.
            return "(the app is closed)\n";
        }
        s.append("== ").append(activity.getClass().getSimpleName()).append(": ").append(activity.getTitle()).append("\n");
        dump(root(), s);
        for (String event : events) {
            s.append("* ").append(event).append("\n");
        }
        // Clearing here makes each event appear on exactly one screen; id and view call screen for
        // their error text, which also empties the list.
        events.clear();
        return s.toString();
    }

    private void dump(View view, StringBuilder s) {
        if (view == null || !view.isShown()) {
            return;
        }
        // Only ids in the app's own resource package (top byte 0x7f) get a name prefix such as
        // numberPicker1txt; framework and generated ids print without one.
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
        // The order of these checks matters: EditText and Button are TextViews, and CompoundButton
        // is a Button, so the more specific type must be tested first or a checkbox would print as
        // a plain button.
        if (view instanceof EditText) {
            s.append(id).append("[").append(((EditText) view).getText()).append("]");
        } else if (view instanceof CompoundButton) {
            CompoundButton b = (CompoundButton) view;
            s.append(id).append(b.isChecked() ? "[x] " : "[ ] ").append(b.getText()).append(b.isEnabled() ? "" : " (disabled)");
        } else if (view instanceof Button) {
            s.append(id).append("<").append(((Button) view).getText()).append(">").append(view.isEnabled() ? "" : " (disabled)");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            s.append(id).append(((TextView) view).getText());
        } else if (view instanceof SeekBar) {
            s.append(id).append("seekbar ").append(((SeekBar) view).getProgress()).append("/").append(((SeekBar) view).getMax());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            Drawable d = ((ImageView) view).getDrawable();
            // A drawable loaded from a resource prints its resource name, such as a1_feld; a
            // bitmap from elsewhere, such as a downloaded image, prints its size, such as 64x48.
            int res = shadowOf(d).getCreatedFromResId();
            s.append(id).append("image ").append(res > 0 ? view.getResources().getResourceEntryName(res)
                    : d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() + "x" + ((BitmapDrawable) d).getBitmap().getHeight() : "");
        } else if (view instanceof WebView) {
            WebView web = (WebView) view;
            // A page loaded by URL prints the URL and the headers sent with it, and one loaded as
            // data prints that data; the font size follows in both cases.
            s.append(id).append("web ").append(shadowOf(web).getLastLoadedUrl() != null ? shadowOf(web).getLastLoadedUrl()
                    + " " + shadowOf(web).getLastAdditionalHttpHeaders() : shadowOf(web).getLastLoadDataWithBaseURL().data)
                    .append(" font ").append(web.getSettings().getDefaultFontSize());
        }
        if (view instanceof TextView && ((TextView) view).getError() != null) {
            s.append(" !").append(((TextView) view).getError());
        }
        // A line is ended only if something was written for this view, so a view that printed
        // nothing adds no empty line.
        if (s.length() > 0 && s.charAt(s.length() - 1) != '\n') {
            s.append("\n");
        }
        // Children print after their parent, in depth-first order, so a row's title comes before
        // its slots.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), s);
            }
        }
    }

    private View find(View view, String text) {
        // Hidden views are not searched, so text in a closed menu cannot be clicked.
        if (view == null || !view.isShown()) {
            return null;
        }
        // The text is trimmed and must match as a whole, and the first match in depth-first order
        // wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view showing this text; "A > B": the view showing B next to the one showing A, as a slot in a place's row. */
    public View view(String text) {
        String[] parts = text.split(" > ");
        View view = find(root(), parts[0]);
        // For Halle > 14:00 the search starts at the view showing Halle and climbs one parent at a
        // time, looking for 14:00 inside each. The first ancestor that holds one is Halle's own
        // row, so Waldfeld's 14:00 is never taken.
        for (View parent = view; parts.length > 1 && parent != null; parent = (View) parent.getParent()) {
            View inner = parent instanceof ViewGroup ? find(parent, parts[1]) : null;
            if (inner != null) {
                return inner;
            }
        }
        // A lookup with a second part throws when that part was never found, even if the first one
        // was.
        if (view == null || parts.length > 1) {
            throw new AssertionError("nothing shows \"" + text + "\" on\n" + screen());
        }
        return view;
    }

    /** The view of this id in the dialog or the activity. */
    public View id(String name) {
        // Names are resolved against the app's package, so they are layout ids such as date or
        // icon.
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "de.raldaza.paintball");
        View view = root().findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + name + " on\n" + screen());
        }
        return view;
    }

    public void click(String text) {
        tap(view(text));
    }

    /** Taps the view as a finger would: a link in its text, the view or the nearest clickable one around it, or its row. */
    public void tap(View view) {
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        // Only the first ClickableSpan is used, so a text with several links always opens the
        // first.
        ClickableSpan[] links = text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class) : new ClickableSpan[0];
        if (links.length > 0) {
            links[0].onClick(view);
            settle();
            return;
        }
        // The walk climbs from the tapped view until something takes the tap. The first clickable
        // ancestor is clicked only when it is enabled, so a disabled Bestätigen swallows the tap
        // without effect.
        for (View v = view; ; v = (View) v.getParent()) {
            if (v.isClickable()) {
                if (v.isEnabled()) {
                    v.performClick();
                }
                break;
            }
            // A child of a list or grid is not clickable itself; the tap becomes an item click at
            // its position, which is skipped when the adapter marks that item as disabled.
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                if (((ListAdapter) list.getAdapter()).isEnabled(position)) {
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
                break;
            }
            // Reaching the window's root with nothing clickable ends the walk without any click.
            if (!(v.getParent() instanceof View)) {
                break;
            }
        }
        // settle runs even when nothing was clicked, so the step still reports toasts and started
        // activities.
        settle();
    }

    /** Taps item N of the list or grid with this id. */
    public void item(String name, int position) {
        AdapterView<?> list = (AdapterView<?>) id(name);
        // getChildAt counts only laid-out children, so the position is turned into a child index:
        // item 2 with first visible position 0 is child 2.
        tap(list.getChildAt(position - list.getFirstVisiblePosition()));
    }

    public void type(String name, String text) {
        ((TextView) id(name)).setText(text);
        settle();
    }

    public void seek(int progress) {
        // The first SeekBar in the window is moved, which on the reservation screen is the player
        // count; setProgress from code reaches the change listener with fromUser false.
        find(SeekBar.class, root()).setProgress(progress);
        settle();
    }

    private static <T extends View> T find(Class<T> type, View view) {
        // Unlike the text search, this one does not skip hidden views.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(type, ((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks this day in the date picker (opened by tapping the date) and confirms it. */
    public void date(int day, int month, int year) {
        // The picker is opened only when none is showing, so a step can follow a tap on the date
        // that has already opened it.
        if (!(ShadowDialog.getLatestDialog() instanceof DatePickerDialog) || !ShadowDialog.getLatestDialog().isShowing()) {
            tap(id("date"));
        }
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The step's month counts from 1 and DatePicker's from 0, so month 3 becomes 2.
        dialog.updateDate(year, month - 1, day);
        // Pressing OK fires the dialog's date-set listener as a person confirming would;
        // updateDate alone does not.
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Swipes across the content, to the right (opens the menu) or to the left. */
    public void swipe(boolean right) {
        SlidingMenu menu = find(SlidingMenu.class, root());
        // A right swipe runs x from 20 to 380 and a left one the reverse, at y 300, with a move at
        // the midpoint 200, so the menu sees a drag before the lift 100 ms after the touch.
        float from = right ? 20 : 380;
        float to = right ? 380 : 20;
        long t = SystemClock.uptimeMillis();
        // The events go straight to the SlidingMenu, so its own touch handling decides whether the
        // menu opens.
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0));
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, 300, 0));
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, 300, 0));
        settle();
    }

    public void back() {
        // The activity is taken before settle, because settle can replace the whole stack when a
        // StartActivity is started.
        Activity activity = activity();
        activity.onBackPressed();
        settle();
        // onBackPressed may only change a fragment or show a toast. The activity leaves the stack
        // only once it is finishing, and the one below then gets a settle of its own.
        if (activity.isFinishing()) {
            stack.pop().pause().stop().destroy();
            settle();
        }
    }

    /** Turns the device: the activity is made again from its saved state. */
    public void rotate() {
        // recreate destroys the activity and builds a new one from its saved state, as a turn
        // would; the controller stays on the stack with the new instance.
        stack.peek().recreate();
        settle();
    }

    /** Taps a link to this URL in the page the screen shows. */
    public void link(String url) {
        WebView web = find(WebView.class, root());
        // The page's own WebViewClient receives the URL as if the page had navigated to it, and
        // its return value is ignored here.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        settle();
    }

    public void grantCamera() {
        // The permission is granted to the whole application, so later checks from any activity
        // succeed, while requests made earlier stay unanswered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The scanner started for a result reads this text (null: the scan is cancelled). */
    public void scan(String text) {
        ShadowActivity shadow = shadowOf(activity());
        // Started-for-result intents are taken in order, and those for other activities ahead of
        // the scanner are dropped.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        while (started != null && !started.intent.getComponent().getClassName().endsWith(".CaptureActivity")) {
            started = shadow.getNextStartedActivityForResult();
        }
        if (started == null) {
            throw new AssertionError("no scanner was started");
        }
        // The result carries the read text and the format QR_CODE, and it reaches the activity's
        // result callback paired with the scanner's own request.
        Intent result = new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        // A null text gives RESULT_CANCELED, as when a person closes the scanner; the extras are
        // sent anyway.
        shadow.receiveResult(started.intent, text == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        settle();
    }

    private static void pause() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // An interrupted sleep is rethrown unchecked, which ends the current step.
            throw new IllegalStateException(e);
        }
    }

    /** Lets the app run for this many seconds, as a person waits for a screen. */
    public void waitFor(int seconds) {
        // Real time passes with the main looper idled every 50 ms, so background loads get time to
        // finish; the settle afterwards picks up their toasts and activities.
        for (long end = System.nanoTime() + seconds * 1_000_000_000L; System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            pause();
        }
        settle();
    }

    /** Runs one step of the start's language; see the README. */
    public void step(String step) {
        // The first word is the command and the rest, spaces kept, is the argument: click Halle >
        // 14:00 clicks with the argument Halle > 14:00.
        String[] w = step.trim().split(" ", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "click": click(arg); break;
            case "tap": tap(id(arg)); break;
            // item grid 0 taps position 0 of the view with the id grid.
            case "item": item(arg.split(" ")[0], Integer.parseInt(arg.split(" ")[1])); break;
            // The first word of the argument names the field and the rest is the text, so type
            // street Weg 1 types Weg 1, while type emailRepeat on its own empties the field.
            case "type": type(arg.split(" ", 2)[0], arg.split(" ", 2).length > 1 ? arg.split(" ", 2)[1] : ""); break;
            case "seek": seek(Integer.parseInt(arg)); break;
            // The day is written day.month.year, with months counted from 1.
            case "date": String[] d = arg.split("\\."); date(Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2])); break;
            case "menu": tap(id("ic_menu_action_ribbon")); break;
            // Any argument but left, including none, swipes right.
            case "swipe": swipe(!arg.equals("left")); break;
            case "back": back(); break;
            case "rotate": rotate(); break;
            case "link": link(arg); break;
            case "grant": grantCamera(); break;
            // A scan with nothing after it cancels the scanner.
            case "scan": scan(arg.isEmpty() ? null : arg); break;
            // A wait without a number waits one second.
            case "wait": waitFor(arg.isEmpty() ? 1 : Integer.parseInt(arg)); break;
            default: throw new IllegalArgumentException("unknown step " + step);
        }
    }
}
