/*
 * Exposes the app's generated view ID constants in package resourceids by subclassing.
 */
package resourceids;

public class IdRes extends com.zalrebex.project.R.id {
}
