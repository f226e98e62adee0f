/*
 * Holds a ProgressDialogHandler in a public field typed as its ProgressCallback interface.
 */
package com.lanlera.backup;

public class ListenerHolder
{
    public ProgressCallback callback;

    public ListenerHolder(ProgressDialogHandler handler)
    {
        callback = handler;
    }
}
