package com.eldatec.server;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Stand-in for the receipt verifier server: an HTTP server on 127.0.0.1 that takes a POSTed JSON
 * receipt (purchaseData, signature, playerId), checks its signature with the store's public key and
 * answers 200 with the expiry time (30 days after the purchase for a subscription, else 0), or 403.
 */
public class ReceiptServer {

    private static final long MONTH = 30L * 24 * 60 * 60 * 1000;

    private final HttpServer server;
    /** The player id of the last receipt. */
    public volatile String lastPlayerId;

    public ReceiptServer(String base64PublicKey) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            int code = 403;
            String body = "";
            try {
                JSONObject receipt = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                lastPlayerId = receipt.optString("playerId", null);
                String data = receipt.getString("purchaseData");
                Signature signature = Signature.getInstance("SHA1withRSA");
                signature.initVerify(KeyFactory.getInstance("RSA")
                        .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
                signature.update(data.getBytes());
                if(signature.verify(Base64.decode(receipt.getString("signature"), Base64.DEFAULT))) {
                    JSONObject purchase = new JSONObject(data);
                    code = 200;
                    body = String.valueOf(purchase.has("autoRenewing") ? purchase.getLong("purchaseTime") + MONTH : 0);
                }
            } catch(Exception e) {
                body = e.toString();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** The address that TfgReceiptVerifierServer posts to. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
