/*
 * Exposes the app's generated style resource IDs in package resources by subclassing.
 */
package resources;

public class StyleResources extends com.zalrebex.project.R.style {
}
