// Stand-in for the AndroidX view-binding library (not served by the registry): the two classes the image cropper needs.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the view-binding library (androidx.databinding:viewbinding), which the registry doesn't serve:
 * the child-view lookup that the image cropper's generated binding classes call.
 */
public final class ViewBindings {

    private ViewBindings() {
    }

    /** The first view with [id] inside one of [rootView]'s direct children, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i).findViewById(id);
            if (view != null) {
                return (T) view;
            }
        }
        return null;
    }
}
