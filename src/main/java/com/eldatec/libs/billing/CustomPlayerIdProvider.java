package com.eldatec.libs.billing;

/** Gives the player id sent with a receipt to the verifier. */
public interface CustomPlayerIdProvider {

    String getPlayerId();
}
