package com.telroren.logipol.android.logipolve.carteUtil;

/**
 * Listener for the card events of Carte: an agent's card ready for use, or the card gone.
 */
public interface CarteListener {
    /**
     * Called once the agent is connected with the card (AGENT_CONNECTE is already true).
     */
    public void carteRevenue(Carte carte);

    /**
     * Called when the card is removed or the agent is logged out.
     */
    public void carteRetiree(Carte carte);
}
