package com.eldatec.libs.billing.google;

import java.io.IOException;

/** The server that confirms a purchase receipt. It is asked off the main thread. */
public interface ReceiptVerifierServer {

    /**
     * @return the purchase's expiry time (0 when it has none), or null when the server refuses the receipt
     */
    Long verify(String purchaseData, String signature, String playerId) throws IOException;
}
