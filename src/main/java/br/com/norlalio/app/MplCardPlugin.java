/*
 * Shows a native card-entry form over the Capacitor WebView and turns what the user types into a
 * payment method id. `show` inflates the panel, attaches it next to the WebView and resolves with
 * its height in CSS pixels. The page then calls `position` as it scrolls, to place the panel, clip
 * it and show or hide it, while layout changes raise "size" events. `create` reads the card, sends
 * it with optional billing details to Stripe and resolves with the new id, and `hide` or plugin
 * destruction detaches the panel. `panel`, `widget`, `pk`, `dpr` and `lastHeight` are shared and
 * changed on the UI thread; `show` must run before `position` or `create` do anything.
 */
package br.com.norlalio.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.material.textfield.TextInputLayout;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.Stripe;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.view.CardMultilineWidget;

@CapacitorPlugin(name = "MplCard")
public class MplCardPlugin extends Plugin {

    /**
     * `ACCENT` colours focused hints and underlines, `TEXT` colours entered text and `HINT`
     * colours idle hints; only `tint` uses them.
     */
    private static final int ACCENT = 0xFFFF8C00;
    private static final int TEXT = 0xFFFFFFFF;
    private static final int HINT = 0xFFA1A1AA;

    /**
     * A null `panel` means no form is open; `removePanel` clears it together with `widget`.
     */
    private View panel;
    private CardMultilineWidget widget;
    /**
     * This is the key the current panel was built with: `show` compares against it, and `create`
     * passes it to the Stripe client.
     */
    private String pk;
    /**
     * Set by `show` and later used by `position` and `reportSize` to convert between CSS and
     * device pixels.
     */
    private float dpr = 1f;
    /**
     * The -1 sentinel makes the first layout of a new panel always report its size.
     */
    private int lastHeight = -1;

    @PluginMethod
    public void show(PluginCall call) {
        // A missing key becomes the empty string, which fails the prefix test and is rejected.
        final String publishableKey = call.getString("publishableKey", "");
        if (publishableKey == null || !publishableKey.startsWith("pk_")) {
            call.reject("chave pública inválida");
            return;
        }
        // For example, width 300 at dpr 2.5 gives 750 device pixels.
        dpr = call.getFloat("dpr", 1f);
        final int widthPx = Math.round(call.getFloat("width", 300f) * dpr);

        getActivity().runOnUiThread(() -> {
            try {
                // The panel is reused for the same key; a new key tears it down so the
                // configuration and the form match the new key.
                if (panel != null && !publishableKey.equals(pk)) removePanel();
                if (panel == null) {
                    pk = publishableKey;
                    PaymentConfiguration.init(getContext().getApplicationContext(), publishableKey);

                    Context themed = new ContextThemeWrapper(getActivity(), R.style.AppTheme_Card);
                    panel = LayoutInflater.from(themed).inflate(R.layout.card_overlay, null);
                    widget = panel.findViewById(R.id.card_widget);
                    // Sem CEP.
                    widget.setPostalCodeRequired(false);
                    widget.setShouldShowPostalCode(false);
                    tint(widget);

                    // Começa invisível até o JS posicionar.
                    panel.setVisibility(View.INVISIBLE);
                    // The elevation keeps the panel drawn above its sibling WebView.
                    panel.setElevation(8f);

                    // Every layout pass calls `reportSize`, which sends an event only when the
                    // height changed.
                    panel.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> reportSize());

                    // Adicionado ao lado do WebView com largura explícita e altura WRAP_CONTENT,
                    // para não cobrir a tela inteira.
                    ViewGroup webParent = (ViewGroup) bridge.getWebView().getParent();
                    webParent.addView(panel, widthPx, ViewGroup.LayoutParams.WRAP_CONTENT);
                }

                // Mede o conteúdo no tamanho natural. Mudanças posteriores vêm pelo listener acima.
                panel.measure(
                        View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                JSObject ret = new JSObject();
                // The measured height goes back in CSS pixels; 500 px at dpr 2 resolves as 250.
                ret.put("height", panel.getMeasuredHeight() / dpr);
                call.resolve(ret);   // confirma já com a altura; o evento "size" pode repetir
            } catch (RuntimeException e) {
                // This also cleans up a panel inflated but never attached, since `removePanel`
                // skips removal when there is no parent.
                removePanel();
                call.reject("Não foi possível abrir o cartão: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void position(PluginCall call) {
        // Values are in CSS pixels relative to the WebView's top-left corner.
        final float x = call.getFloat("x", 0f);
        final float y = call.getFloat("y", 0f);
        final float width = call.getFloat("width", 0f);
        final float clipTop = call.getFloat("clipTop", 0f);
        // A large default leaves the bottom effectively unclipped.
        final float clipBottom = call.getFloat("clipBottom", 10000f);
        final boolean shown = Boolean.TRUE.equals(call.getBoolean("visible", true));

        getActivity().runOnUiThread(() -> {
            // Calls made before `show` or after `hide` resolve without effect.
            if (panel == null) { call.resolve(); return; }
            WebView web = bridge.getWebView();

            int widthPx = Math.round(width * dpr);
            ViewGroup.LayoutParams lp = panel.getLayoutParams();
            // A width of 0 or less keeps the current width.
            if (widthPx > 0 && lp.width != widthPx) {
                lp.width = widthPx;
                panel.setLayoutParams(lp);
            }
            // Coordenadas em CSS px; converter por dpr e somar o offset do WebView.
            panel.setX(web.getX() + x * dpr);
            panel.setY(web.getY() + y * dpr);

            // Recorta o painel entre clipTop e clipBottom.
            int cTop = Math.max(0, Math.round(clipTop * dpr));
            int cBottom = Math.round(clipBottom * dpr);
            // With clipTop 20, clipBottom 100 and dpr 2, rows 40 to 200 are drawn; a bottom above
            // the top yields an empty rectangle.
            panel.setClipBounds(new Rect(0, cTop, Math.max(widthPx, panel.getWidth()), Math.max(cTop, cBottom)));

            // The panel is shown only when the clip band has height. A clipBottom at or below
            // clipTop hides it even when visible is true.
            boolean visible = shown && cBottom > cTop;
            // Focus and the keyboard are dropped first, so the keyboard is not left open over a
            // hidden field.
            if (!visible && panel.findFocus() != null) hideKeyboard();
            panel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            call.resolve();
        });
    }

    @PluginMethod
    public void create(PluginCall call) {
        final String name = call.getString("name", "");
        final String email = call.getString("email", "");

        getActivity().runOnUiThread(() -> {
            if (widget == null) { call.reject("Campos do cartão não estão abertos."); return; }
            // A null card means the entered fields did not form a usable card, so the call is
            // rejected before any network request.
            PaymentMethodCreateParams.Card card = widget.getPaymentMethodCard();
            if (card == null) { call.reject("Confira o número, a validade e o código de segurança."); return; }
            hideKeyboard();

            PaymentMethod.BillingDetails.Builder b = new PaymentMethod.BillingDetails.Builder();
            // Blank names are left out, and other names are sent trimmed.
            if (name != null && !name.trim().isEmpty()) b.setName(name.trim());
            // Email is sent only if it contains "@", unchanged.
            if (email != null && email.contains("@")) b.setEmail(email);

            PaymentMethodCreateParams params = PaymentMethodCreateParams.create(card, b.build());
            // A new client is built on each call, using the key stored by `show`.
            Stripe stripe = new Stripe(getContext().getApplicationContext(), pk);
            stripe.createPaymentMethod(params, null, null, new ApiResultCallback<PaymentMethod>() {
                @Override
                public void onSuccess(PaymentMethod result) {
                    JSObject ret = new JSObject();
                    ret.put("paymentMethodId", result.id);
                    call.resolve(ret);
                }
                @Override
                public void onError(Exception e) {
                    String m = e.getLocalizedMessage();
                    // Falls back to a generic message when the exception carries none.
                    call.reject(m == null || m.isEmpty() ? "Não foi possível ler o cartão. Tente de novo." : m);
                }
            });
        });
    }

    @PluginMethod
    public void hide(PluginCall call) {
        // Resolves even when no panel is open.
        getActivity().runOnUiThread(() -> { removePanel(); call.resolve(); });
    }

    /**
     * Detaches the panel when the plugin is destroyed.
     */
    @Override
    protected void handleOnDestroy() { removePanel(); }

    // ---- helpers ----

    private void reportSize() {
        // The layout listener can still fire after `removePanel` has cleared the field.
        if (panel == null) return;
        int h = panel.getHeight();
        if (h != lastHeight) {
            lastHeight = h;
            JSObject ev = new JSObject();
            ev.put("height", h / dpr);
            notifyListeners("size", ev);
        }
    }

    private void removePanel() {
        if (panel == null) return;
        // The keyboard is hidden while the panel is still attached, because `hideKeyboard` needs
        // `panel` and its focused view.
        hideKeyboard();
        ViewGroup parent = (ViewGroup) panel.getParent();
        if (parent != null) parent.removeView(panel);
        // Resetting `lastHeight` makes the next panel's first height reach JS.
        panel = null;
        widget = null;
        lastHeight = -1;
    }

    private void hideKeyboard() {
        if (panel == null) return;
        View focus = panel.findFocus();
        if (focus != null) {
            focus.clearFocus();
            // The keyboard is hidden through the focused view's window token.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** Recolore os campos do widget em laranja/branco/cinza. */
    private static void tint(View v) {
        // Walks the view tree depth-first, and a view can match more than one of these checks.
        if (v instanceof TextInputLayout) {
            TextInputLayout til = (TextInputLayout) v;
            til.setDefaultHintTextColor(ColorStateList.valueOf(HINT));
            til.setHintTextColor(ColorStateList.valueOf(ACCENT));
        }
        if (v instanceof EditText) {
            EditText et = (EditText) v;
            et.setTextColor(TEXT);
            et.setHintTextColor(HINT);
            // The focused state set comes first, so it wins; the empty set is the fallback for
            // every other state.
            et.setBackgroundTintList(new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_focused}, new int[]{}},
                    new int[]{ACCENT, 0xFF52525B}));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) tint(g.getChildAt(i));
        }
    }
}
