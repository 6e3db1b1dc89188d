/*
 * Builds a popup with no title from dialog_free_minutes and fills its text from AppSharedPrefs
 * during construction, so it shows the values stored at that moment. OK only dismisses it.
 */
package com.apps.just4laughs.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.apps.just4laughs.R;
import com.apps.just4laughs.utils.AppSharedPrefs;

/**
 * Free minutes notice: the gift-minutes welcome with the stored gift minutes and user message, or,
 * when isFreeMinsUsed, the message that the free minutes are used up.
 */
public class DialogFreeMinutes extends Dialog {

    public DialogFreeMinutes(Context context, boolean isFreeMinsUsed) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_free_minutes);
        TextView uiTv_message = findViewById(R.id.dialog_freeMinutesTv_message);
        TextView uiTv_userMessage = findViewById(R.id.dialog_freeMinutesTv_userMessage);
        if (isFreeMinsUsed) {
            uiTv_message.setText(R.string.free_minutes_used);
        } else {
            // The stored gift minutes fill the welcome string's format argument.
            uiTv_message.setText(context.getString(R.string.free_minutes_welcome, AppSharedPrefs.getInstance().getGiftMinutes()));
            String userMessage = AppSharedPrefs.getInstance().getUserMessage();
            // The user message row keeps the layout's state unless a non-empty message is stored;
            // in the used-up case it is never touched.
            if (!userMessage.isEmpty()) {
                uiTv_userMessage.setText(userMessage);
                uiTv_userMessage.setVisibility(View.VISIBLE);
            }
        }
        findViewById(R.id.dialog_freeMinutesBtn_ok).setOnClickListener(v -> dismiss());
    }
}
