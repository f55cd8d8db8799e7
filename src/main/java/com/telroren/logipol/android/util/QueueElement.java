/*
 * Wraps a WS call so the queue can read the call's mode as its type and its command as its action.
 * getRunner hands the call a new context before appelServeur, because WS keeps its context
 * transient and it is not restored after deserialization.
 */
package com.telroren.logipol.android.util;

import android.content.Context;

import java.io.Serializable;

/**
 * Un appel en attente dans la WSQueue ; le type 2 passe en priorité.
 */
public class QueueElement implements Serializable {

    private final WS ws;

    public QueueElement(WS ws) {
        this.ws = ws;
    }

    public int getType() {
        return (int) ws.getMode();
    }

    public String getAction() {
        return ws.getCommande();
    }

    public QueueElement getRunner(Context context) {
        ws.setContext(context);
        return this;
    }

    public WS.Resultat appelServeur() {
        return ws.execute();
    }

    @Override
    public String toString() {
        return ws.getCommande() + " (type " + getType() + ")";
    }
}
