package app.controller;

import android.content.Context;

import okhttp3.MediaType;

/**
 * What the requests to the API server share: the application context they run in and the media
 * type of their JSON bodies.
 */
public class ApiConfig {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public final Context context;

    public ApiConfig(Context context) {
        this.context = context;
    }

    public static MediaType jsonMediaType() {
        return JSON;
    }
}
