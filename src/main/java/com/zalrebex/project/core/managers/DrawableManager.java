package com.zalrebex.project.core.managers;

/**
 * The project's holder of drawable ids that may change with the app's look: R.drawable under another name.
 */
public class DrawableManager extends com.zalrebex.project.R.drawable {
}
