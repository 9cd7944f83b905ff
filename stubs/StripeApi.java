// A stand-in for Stripe's HTTPS API (a payment service, not rebuilt), for the tests and the start command:
// POST /v1/payment_methods on 127.0.0.1:443 makes a card payment_method from the posted form, or answers
// Stripe's error object. build.sh starts it: java stubs/StripeApi.java KEYSTORE PASSWORD
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StripeApi {

    public static void main(String[] args) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(args[0]), args[1].toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, args[1].toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v1/payment_methods", StripeApi::createPaymentMethod);
        server.start();
    }

    static void createPaymentMethod(HttpExchange x) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(x.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
        }
        String key = String.valueOf(x.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "");
        int status = 200;
        String body = null;
        // Any key of this shape is accepted here, whereas Stripe also rejects well-formed keys
        // that belong to no account.
        if (!key.matches("pk_(test|live)_\\w+")) {
            status = 401;
            body = error("invalid_request_error", "api_key_invalid", "Invalid API Key provided: " + key);
        }
        for (String p : new String[] {"type", "card[number]", "card[exp_month]", "card[exp_year]"}) {
            if (body == null && form.get(p) == null) {
                status = 400;
                body = error("invalid_request_error", "parameter_missing", "Missing required param: " + p + ".");
            }
        }
        // The card number is only checked for presence, while Stripe rejects an incorrect card
        // number with a card error.
        if (body == null) {
            String number = form.get("card[number]");
            String brand = number.startsWith("4") ? "visa" : number.matches("(5[1-5]|2[2-7]).*") ? "mastercard"
                    : number.matches("3[47].*") ? "amex" : number.matches("(6011|65).*") ? "discover" : "unknown";
            body = "{\"id\":\"pm_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24)
                    + "\",\"object\":\"payment_method\",\"type\":\"card\",\"card\":{\"brand\":\"" + brand
                    + "\",\"last4\":\"" + number.substring(number.length() - 4)
                    + "\",\"exp_month\":" + form.get("card[exp_month]") + ",\"exp_year\":" + form.get("card[exp_year]")
                    + "},\"billing_details\":{\"name\":" + text(form.get("billing_details[name]"))
                    + ",\"email\":" + text(form.get("billing_details[email]")) + "}}";
        }
        byte[] out = body.getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    static String error(String type, String code, String message) {
        return "{\"error\":{\"type\":\"" + type + "\",\"code\":\"" + code + "\",\"message\":" + text(message) + "}}";
    }

    static String text(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
