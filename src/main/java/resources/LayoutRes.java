/*
 * Exposes the app's generated layout resource IDs in package resources by subclassing.
 */
package resources;

public class LayoutRes extends com.zalrebex.project.R.layout {
}
