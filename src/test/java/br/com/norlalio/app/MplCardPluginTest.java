/*
 * Drives MplCardPlugin through a real MainActivity under Robolectric, posting each job as a bridge
 * message and searching the payloads that the Recorder shadow caught coming back. Every test gets
 * a fresh activity from start, and call numbers callbacks upward so Page.play can wait for each
 * reply. Options use CSS pixels at dpr 2, so panel sizes are twice the given values.
 */
package br.com.norlalio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each job through MainActivity and the bridge, as the start command plays it, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class MplCardPluginTest {

    final Page page = new Page();
    MainActivity activity;
    /**
     * Pre-incremented in call, so the first id sent is '1'; Page.play waits for a reply carrying
     * this id.
     */
    int callbackId;

    @Before
    public void start() {
        activity = page.start();
    }

    String call(String method, String options) throws Exception {
        // JSObject parses the single-quoted keys and strings; the reply list is turned into one
        // string so tests can search all payloads at once.
        return page.play("{callbackId:'" + ++callbackId + "',pluginId:'MplCard',methodName:'" + method + "',options:" + options + "}").toString();
    }

    String show(String key) throws Exception {
        // Width 300 at dpr 2 is why the panel's layout width is expected to be 600 pixels.
        return call("show", "{publishableKey:'" + key + "',width:300,dpr:2}");
    }

    View panel() {
        return activity.findViewById(R.id.card_widget);
    }

    boolean keyboardUp() {
        return shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible();
    }

    @Test
    public void startRegistersThePlugin() {
        assertNotNull(activity.getBridge().getPlugin("MplCard"));
    }

    @Test
    public void showAddsTheInvisiblePanelBesideTheWebViewAndResolvesItsHeight() throws Exception {
        String reply = show("pk_test_1");
        View panel = panel();
        assertSame(activity.getBridge().getWebView().getParent(), panel.getParent());
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals(600, panel.getLayoutParams().width);
        // The height in the reply is the measured pixel height divided by dpr 2.
        assertTrue(reply, reply.contains("\"show\",\"success\":true,\"data\":{\"height\":" + panel.getMeasuredHeight() / 2));
    }

    @Test
    public void showRejectsAKeyNotStartingPkAndRebuildsThePanelOnlyForAnotherKey() throws Exception {
        // The sk_ key is rejected before any panel is added, so none is found.
        assertTrue(show("sk_test_1").contains("chave pública inválida"));
        assertNull(panel());
        show("pk_test_1");
        View first = panel();
        show("pk_test_1");
        assertSame(first, panel());
        show("pk_test_2");
        assertNotSame(first, panel());
    }

    @Test
    public void positionMovesClipsAndShowsThePanel() throws Exception {
        assertTrue(call("position", "{}").contains("\"success\":true"));
        show("pk_test_1");
        call("position", "{x:10,y:20,width:0,clipTop:5,clipBottom:100,visible:true}");
        View panel = panel();
        WebView web = activity.getBridge().getWebView();
        // x 10 and y 20 at dpr 2 put the panel 20 and 40 pixels from the WebView's corner.
        assertEquals(web.getX() + 20, panel.getX(), 0);
        assertEquals(web.getY() + 40, panel.getY(), 0);
        // Width 0 leaves the width from show, 600, in place.
        assertEquals(600, panel.getLayoutParams().width);
        // The clip band 5 to 100 becomes rows 10 to 200 across the full 600-pixel width.
        assertEquals(new Rect(0, 10, 600, 200), panel.getClipBounds());
        assertEquals(View.VISIBLE, panel.getVisibility());
        call("position", "{width:200}");
        assertEquals(400, panel.getLayoutParams().width);
    }

    @Test
    public void aClipBandWithNoHeightHidesThePanelAndClosesTheKeyboard() throws Exception {
        show("pk_test_1");
        call("position", "{}");
        page.play("type 4242");
        assertTrue(keyboardUp());
        // clipTop equal to clipBottom leaves a band of no height, which hides the panel even
        // though visible is true.
        call("position", "{clipTop:50,clipBottom:50,visible:true}");
        assertEquals(View.INVISIBLE, panel().getVisibility());
        assertFalse(keyboardUp());
    }

    @Test
    public void theSizeEventComesOncePerHeightChange() throws Exception {
        // Page.play does not wait on addListener, as its callback stays open and replies only when
        // a size event fires, so the first event arrives in show's reply.
        call("addListener", "{eventName:'size'}");
        assertTrue(show("pk_test_1").contains("\"addListener\",\"success\":true,\"data\":{\"height\":" + panel().getHeight() / 2));
        // A new layout pass at the same height must send no event.
        panel().requestLayout();
        assertFalse(call("position", "{}").contains("addListener"));
        // Bottom padding changes the panel's height, which must send one event.
        panel().setPadding(0, 0, 0, 100);
        assertTrue(call("position", "{}").contains("\"addListener\",\"success\":true,\"data\":{\"height\":" + panel().getHeight() / 2));
    }

    @Test
    public void createResolvesThePaymentMethodIdThatStripeMakesFromTheTypedCard() throws Exception {
        show("pk_test_1");
        call("position", "{}");
        page.play("type 4242424242424242 12/34 123");
        String reply = call("create", "{name:'Ana Souza',email:'ana@example.com'}");
        assertTrue(reply, reply.matches(".*\"success\":true,\"data\":\\{\"paymentMethodId\":\"pm_\\w{24}\"}.*"));
    }

    @Test
    public void createRejectsWithNoPanelAnIncompleteCardAndStripesError() throws Exception {
        assertTrue(call("create", "{}").contains("Campos do cartão não estão abertos."));
        // pk_bad passes the plugin's pk prefix check but not the key pattern of the Stripe stub,
        // so it fails only at the Stripe request.
        show("pk_bad");
        call("position", "{}");
        // No security code is typed, so create is rejected before any request.
        page.play("type 4242424242424242 12/34");
        assertTrue(call("create", "{}").contains("Confira o número, a validade e o código de segurança."));
        page.play("type 4242424242424242 12/34 123");
        assertTrue(call("create", "{}").contains("Invalid API Key provided: pk_bad"));
    }

    @Test
    public void hideRemovesThePanelAndClosesTheKeyboard() throws Exception {
        show("pk_test_1");
        call("position", "{}");
        page.play("type 4242");
        View panel = panel();
        assertTrue(call("hide", "{}").contains("\"success\":true"));
        assertNull(panel.getParent());
        assertFalse(keyboardUp());
    }

    @Test
    public void destroyRemovesThePanel() throws Exception {
        show("pk_test_1");
        View panel = panel();
        page.app.destroy();
        assertNull(panel.getParent());
    }
}
