/*
 * Exposes the same generated layout resource IDs in package resources under another name.
 */
package resources;

public class LayoutResources extends com.zalrebex.project.R.layout {
}
