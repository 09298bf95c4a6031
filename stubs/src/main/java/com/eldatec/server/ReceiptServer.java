package com.eldatec.server;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.*;
import java.security.spec.X509EncodedKeySpec;

/**
 * Stand-in for the receipt verifier server, on 127.0.0.1: it checks the signature of the POSTed purchase data
 * with the store's public key, and answers 200 with the expiry time (30 days after a subscription's purchase,
 * else 0), or 403.
 */
public class ReceiptServer {

    private final HttpServer server;
    /** The player id of the last receipt. */
    public volatile String lastPlayerId;

    public ReceiptServer(String base64PublicKey) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String answer = null;
            try {
                String data = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
                lastPlayerId = exchange.getRequestHeaders().getFirst("Player-Id");
                JSONObject purchase = new JSONObject(data);
                Signature signature = Signature.getInstance("SHA1withRSA");
                signature.initVerify(KeyFactory.getInstance("RSA")
                        .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
                signature.update(data.getBytes());
                if(signature.verify(Base64.decode(exchange.getRequestHeaders().getFirst("Signature"), Base64.DEFAULT))) {
                    answer = String.valueOf(purchase.has("autoRenewing") ? purchase.getLong("purchaseTime") + 30L * 24 * 3600 * 1000 : 0);
                }
            } catch(Exception e) {
                // an unreadable receipt is refused
            }
            exchange.sendResponseHeaders(answer == null ? 403 : 200, answer == null ? -1 : answer.length());
            if(answer != null) {
                exchange.getResponseBody().write(answer.getBytes());
            }
            exchange.close();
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
