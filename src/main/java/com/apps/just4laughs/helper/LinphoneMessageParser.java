/*
 * Gson parses the body as a Message when it can; a body it rejects, or one it turns into null
 * (such as an empty body), becomes a "text" message holding the raw body unchanged.
 */
package com.apps.just4laughs.helper;

import com.apps.just4laughs.models.Message;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/** Reads an in-call SIP MESSAGE body: JSON {"type":..,"text":..}, or plain text as a "text" message. */
public class LinphoneMessageParser {

    public Message parseMessage(String raw) {
        try {
            Message message = new Gson().fromJson(raw, Message.class);
            if (message != null) {
                return message;
            }
        } catch (JsonParseException ignored) {
        }
        Message message = new Message();
        message.setType("text");
        message.setText(raw);
        return message;
    }
}
