package com.eldatec.libs.billing.google;

import java.io.*;
import java.net.*;
import java.util.Scanner;

/**
 * The default receipt verifier: posts the purchase data, with the signature and player id as headers, to the
 * address in the system property {@link #URL_PROPERTY}; the server answers 200 with the expiry time, or refuses.
 */
public class TfgReceiptVerifierServer implements ReceiptVerifierServer {

    public static final String URL_PROPERTY = "billing.receiptVerifierUrl";

    @Override
    public Long verify(String purchaseData, String signature, String playerId) throws IOException {
        String url = System.getProperty(URL_PROPERTY);
        if(url == null) {
            throw new IOException("No receipt verifier address: set the system property " + URL_PROPERTY);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Signature", signature);
        if(playerId != null) {
            connection.setRequestProperty("Player-Id", playerId);
        }
        try(OutputStream out = connection.getOutputStream()) {
            out.write(purchaseData.getBytes("UTF-8"));
        }
        if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return null;
        }
        try(Scanner in = new Scanner(connection.getInputStream())) {
            return in.nextLong();
        }
    }
}
