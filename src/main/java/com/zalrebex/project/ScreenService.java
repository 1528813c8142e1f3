package com.zalrebex.project;

import android.os.Bundle;

/**
 * The screens' shared state: the app-wide arguments that one screen leaves for the next, and whether the
 * launch action of the main screen has been handled.
 */
public class ScreenService {

    private final Bundle arguments = new Bundle();

    private boolean actionHandled;

    public Bundle getArguments() {
        return arguments;
    }

    public boolean isActionHandled() {
        return actionHandled;
    }

    public void setActionHandled(boolean actionHandled) {
        this.actionHandled = actionHandled;
    }
}
