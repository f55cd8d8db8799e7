package com.fenlelia.scmapi;

/**
 * Callbacks for reader list and state changes, and for the user dismissing a wait for a token.
 */
public abstract interface ReaderEvents
{

    public abstract void onReaderAdded(Reader paramReader);

    public abstract void onReaderRemoved(Reader paramReader);

    public abstract void onReaderStateChanged(Reader paramReader);

    public abstract void onWaitForTokenUserDismissed();
}
