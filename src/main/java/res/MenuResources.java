/*
 * Exposes the same generated menu resource IDs in package res under another name.
 */
package res;

public class MenuResources extends com.zalrebex.project.R.menu {
}
