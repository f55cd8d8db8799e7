package com.fenlelia.scmapi;

/**
 * The Status enumerator indicates the possible 4 states (UNAVAILABLE, MUTE, EXCLUSIVE and OK) of readers
 * It is conditioning the possible actions derived from the Reader and Token objects
 *  - when status is OK (reader available and token not exclusively in use): access to the Token is possible
 *  - when status is MUTE (reader unavailable): access to the Token is not possible
 *  - when status is EXCLUSIVE (reader available but token exclusively in use, WaitForToken dialog displayed): access to the Token is blocked until the dialog is canceled
 *  - when status is UNAVAILABLE (reader removed): all references to the Reader object are now invalid: Reader object and all linked object (Token, Pin) shall be invalidated and a list of available Readers shall be requested again (see SCMEnvironment.getReaders(), and use that list to update your references)
 * @see com.fenlelia.scmapi.SCMEnvironment.getReaders()
 * @see com.fenlelia.scmapi.Reader.getStatus()
 */

public enum Status
{
    /**
     * ordinal() follows this declaration order (UNAVAILABLE 0 to OK 3). Reordering changes any
     * comparison or storage that uses ordinals.
     */
    UNAVAILABLE,
    MUTE,
    EXCLUSIVE,
    OK;
}
