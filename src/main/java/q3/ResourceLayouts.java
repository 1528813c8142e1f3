/*
 * Exposes the app's menu resource ids under this name by inheritance.
 */
package q3;

public class ResourceLayouts extends com.zalrebex.project.R.menu {
}
