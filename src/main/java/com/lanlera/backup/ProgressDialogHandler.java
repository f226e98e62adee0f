/*
 * Implements ProgressCallback with a non-cancelable ProgressDialog for the given activity and an
 * optional Toast that appears once the dialog is dismissed. The class is abstract, so it is used
 * through subclasses.
 */
package com.lanlera.backup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

public abstract class ProgressDialogHandler implements ProgressCallback
{
    private Activity activity;
    private ProgressDialog progressDialog;
    private Toast toast;

    public ProgressDialogHandler(Activity activity, int messageId, int textId)
    {
        this.activity = activity;
        this.progressDialog = new ProgressDialog(this.activity);
        // A textId of 0 means no toast, and hideProgress then only dismisses the dialog.
        if(textId != 0)
        {
            this.toast = Toast.makeText(this.activity, this.activity.getText(textId), Toast.LENGTH_SHORT);
        }
        this.progressDialog.setMessage(this.activity.getText(messageId));
        // The back key cannot close the dialog, so only hideProgress removes it.
        this.progressDialog.setCancelable(false);
    }

    @Override
    public void showProgress()
    {
        progressDialog.show();
    }


    @Override
    public void hideProgress()
    {
        progressDialog.dismiss();
        if(this.toast != null)
            this.toast.show();
    }
}
