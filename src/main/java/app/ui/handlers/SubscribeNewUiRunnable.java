/*
 * UI-thread step after a subscribe request. Only when the app controller finds the topic
 * subscribed in the response does it tint the subscribe button with the accent color and record
 * the topic in config; otherwise nothing changes.
 */
package app.ui.handlers;

import tv.ip.aulaam.R;

import app.controller.AppController;

public class SubscribeNewUiRunnable implements Runnable {

    private final SubscribeNewResponseHandler handler;
    private final Object value;

    public SubscribeNewUiRunnable(SubscribeNewResponseHandler handler, Object value) {
        this.handler = handler;
        this.value = value;
    }

    @Override
    public void run() {
        if (handler.outer.activity.appController.isSubscribedTopic(value, handler.topic)) {
            handler.outer.activity.subscribeButton.setColorFilter(AppController.getColorCompat(handler.outer.activity, R.color.accentColor));
            handler.outer.activity.appController.config.addSubscribedTopic(handler.topic);
        }
    }
}
