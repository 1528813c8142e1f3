package com.zalrebex.project;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zalrebex.project.screens.BaseFragmentActivity;
import com.zalrebex.project.screens.sms.gallery.ZangiFileGalleryActivity;
import com.zalrebex.project.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType;

/**
 * The screens' shared state: the app-wide arguments that one screen leaves for the next, and whether the
 * launch action of the main screen has been handled; and the opening of screens by class.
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

    /** Opens the screen of this class: an activity, or a fragment in its own screen. */
    public void showFragment(Class<?> screenClass) {
        showFragment(screenClass, new Intent(), null, false);
    }

    /** Opens the screen of this class with [arguments] as its extras (a fragment's arguments). */
    public void showFragment(Class<?> screenClass, Bundle arguments) {
        Intent intent = new Intent();
        intent.putExtras(arguments);
        showFragment(screenClass, intent, null, false);
    }

    /**
     * Opens the screen of this class with the extras of [intent] (a fragment gets them as its arguments), from
     * [activity], else from the app as a new task; [singleTop] doesn't open it again when it is in front.
     */
    public void showFragment(Class<?> screenClass, Intent intent, Activity activity, boolean singleTop) {
        Context context = activity != null ? activity : MainApplication.Companion.getMainContext();
        Intent target = new Intent(intent);
        if (Activity.class.isAssignableFrom(screenClass)) {
            target.setClass(context, screenClass);
        } else {
            target.setClass(context, BaseFragmentActivity.class);
            target.putExtra(BaseFragmentActivity.FRAGMENT_CLASS, screenClass.getName());
        }
        if (activity == null) {
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (singleTop) {
            target.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        context.startActivity(target);
    }

    /**
     * Lets the user choose a picture for [destination]; [fragment] gets it in onActivityResult for [requestCode], as
     * the file path in the extra "com.vrmessaging.vrapp.PHOTO_URI", from the app's gallery screen.
     */
    public void openZangiFileGalleryActivityForResult(Fragment fragment, DestinationType destination, int requestCode, Bundle extras) {
        Intent intent = new Intent(fragment.requireContext(), ZangiFileGalleryActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(ZangiFileGalleryActivity.Companion.getDESTINATION_ENUM_KEY(), destination);
        fragment.startActivityForResult(intent, requestCode);
    }

    /** The picture and video editor (ZangiImageEditActivity) that sends the gallery's selection, with [extras]. */
    public void openZangiImageEditActivity(Activity activity, Bundle extras, boolean singleTop) {
        Intent intent = new Intent(activity, ZangiImageEditActivity.class);
        intent.putExtras(extras);
        if (singleTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        activity.startActivity(intent);
    }
}
