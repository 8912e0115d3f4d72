/*
 * ProgressDialog subclass whose one constructor passes the context to the base class.
 */
package com.talretec.fbdownloader2.Dialogs;

import android.app.ProgressDialog;
import android.content.Context;

public class MyProgressDialog extends ProgressDialog {

    public MyProgressDialog(Context context) {
        super(context);
    }
}
