/*
 * Exposes the app's generated menu resource IDs in package res by subclassing.
 */
package res;

public class MenuRes extends com.zalrebex.project.R.menu {
}
