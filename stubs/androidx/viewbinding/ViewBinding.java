// Stand-in for the AndroidX view-binding library (not served by the registry): the two classes the image cropper needs.
package androidx.viewbinding;

import android.view.View;

/**
 * Stand-in for the view-binding library (androidx.databinding:viewbinding), which the registry doesn't serve:
 * the interface that the image cropper's generated binding classes implement.
 */
public interface ViewBinding {
    /** The root view of the bound layout. */
    View getRoot();
}
