/*
 * Callbacks for reader addition, removal and state change, and for dismissal of a token wait.
 */
package com.fenlelia.scmapi;

public interface ReaderEvents
{

    void onReaderAdded(Reader reader);

    void onReaderRemoved(Reader reader);

    void onReaderStateChanged(Reader reader);

    void onWaitForTokenUserDismissed();
}
