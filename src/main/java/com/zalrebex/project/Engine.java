package com.zalrebex.project;

import android.app.NotificationManager;
import android.content.Context;

import com.zalrebex.project.core.services.impl.SignalingService;

/**
 * The app's engine: one instance that holds the services the screens share.
 */
public class Engine {

    private static Engine instance;

    private final ScreenService screenService = new ScreenService();

    public static synchronized Engine getInstance() {
        if (instance == null) {
            instance = new Engine();
        }
        return instance;
    }

    public ScreenService getScreenService() {
        return screenService;
    }

    /** Stops the link to the messaging server. */
    public void stop() {
        SignalingService.INSTANCE.stop();
    }

    /** Removes every notification the app shows. */
    public void clearAllNotif() {
        NotificationManager manager = (NotificationManager) MainApplication.Companion.getMainContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }
}
