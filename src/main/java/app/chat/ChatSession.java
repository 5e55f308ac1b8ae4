/*
 * Gives chat code an ApiConfig built from a Context, adding nothing.
 */
package app.chat;

import android.content.Context;

import app.controller.ApiConfig;

public class ChatSession extends ApiConfig {
    public ChatSession(Context context) {
        super(context);
    }
}
