/*
 * Hands out a fresh PictureInPictureParams.Builder from a static call, with no instance needed.
 */
package com.zalrebex.project.screens;

import android.app.PictureInPictureParams;

public abstract class PictureInPictureHelper {

    public static PictureInPictureParams.Builder createParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

}
