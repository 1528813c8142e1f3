package com.zalrebex.project;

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
}
