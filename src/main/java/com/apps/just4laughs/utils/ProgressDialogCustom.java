/*
 * A modal loading indicator: a bare ProgressBar in a titleless dialog with a transparent window,
 * which the back key does not dismiss.
 */
package com.apps.just4laughs.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A spinner in a borderless dialog that the user cannot cancel.
 */
public class ProgressDialogCustom extends Dialog {

    public ProgressDialogCustom(Context context) {
        super(context);
        // The window feature must be requested before setContentView adds content, or the platform
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);
    }
}
