/*
 * Runs MainActivity under Robolectric and feeds it lines, from a test or from the file named by
 * the page system property. A line starting with "type " fills the card fields; any other line is
 * a JSON bridge message posted to the androidBridge interface as the web page posts it. The
 * Recorder shadow keeps each payload meant for window.Capacitor.fromNative in the static sent
 * list, which play reads from its size before the line.
 */
package br.com.norlalio.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.stripe.android.R;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The start command (see README): opens MainActivity and plays the web page from the file given as -Dpage. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class Page {

    /**
     * Static because Robolectric creates the shadow itself and it cannot reach a Page; it is
     * shared by every test, so start must clear it.
     */
    static final List<String> sent = new ArrayList<>();
    ActivityController<MainActivity> app;

    /** Keeps every payload that the bridge sends to the page. */
    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            String call = "window.Capacitor.fromNative(";
            // Strips the call prefix and the closing parenthesis to keep the bare payload; other
            // scripts are dropped and the callback is never invoked.
            if (script.startsWith(call)) sent.add(script.substring(call.length(), script.length() - 1));
        }
    }

    MainActivity start() {
        sent.clear();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        return app.get();
    }

    /** Plays one line and returns what the bridge sent back meanwhile, waiting up to 10 s for a call's reply. */
    List<String> play(String line) throws Exception {
        int from = sent.size();
        MainActivity activity = app.get();
        String awaited = null;
        if (line.startsWith("type ")) {
            // Words go in order to card number, expiry and security code, so a line holds at most
            // three.
            String[] typed = line.substring(5).split(" ");
            int[] fields = {R.id.et_card_number, R.id.et_expiry, R.id.et_cvc};
            for (int i = 0; i < typed.length; i++) {
                EditText field = activity.findViewById(fields[i]);
                field.requestFocus();
                // Focusing and raising the keyboard first lets tests see whether position or hide
                // close it.
                activity.getSystemService(InputMethodManager.class).showSoftInput(field, 0);
                field.setText(typed[i]);
            }
        } else {
            JSObject message = new JSObject(line);
            // addListener keeps its callback for events instead of replying, so nothing is awaited
            // for it.
            if (!"addListener".equals(message.getString("methodName"))) {
                awaited = "\"callbackId\":\"" + message.getString("callbackId") + "\"";
            }
            ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(line);
        }
        // Capacitor runs plugin calls on this private handler's thread, whose looper must be idled
        // along with the main one.
        Handler plugins = ReflectionHelpers.getField(activity.getBridge(), "taskHandler");
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(plugins.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            List<String> back = new ArrayList<>(sent.subList(from, sent.size()));
            // On timeout the payloads so far are returned without any error.
            if (awaited == null || back.toString().contains(awaited) || System.currentTimeMillis() > deadline) return back;
            Thread.sleep(10);
        }
    }

    @Test
    public void page() throws Exception {
        MainActivity activity = start();
        System.out.println("start: MplCard " + (activity.getBridge().getPlugin("MplCard") != null ? "registered" : "missing"));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("page")))) {
            if (!line.isBlank()) play(line).forEach(System.out::println);
        }
        app.destroy();
        // The fully named R is the app's, as the imported R is Stripe's.
        System.out.println("destroy: card panel " + (activity.findViewById(br.com.norlalio.app.R.id.card_widget) == null ? "removed" : "left"));
    }
}
