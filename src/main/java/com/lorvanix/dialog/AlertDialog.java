/*
 * A plain Dialog subclass that only passes its context on.
 */
package com.lorvanix.dialog;

import android.app.Dialog;
import android.content.Context;

public class AlertDialog extends Dialog {

    public AlertDialog(Context context) {
        super(context);
    }
}
