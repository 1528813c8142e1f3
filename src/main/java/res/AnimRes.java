/*
 * Exposes the app's generated animation resource IDs in package res by subclassing.
 */
package res;

public class AnimRes extends com.zalrebex.project.R.anim {
}
