/*
 * Exposes the app's drawable resource ids under this name by inheritance.
 */
package q3;

public class DrawableResources extends com.zalrebex.project.R.drawable {
}
