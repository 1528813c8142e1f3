/*
 * Exposes the app's generated color resource IDs in package resources by subclassing.
 */
package resources;

public class ColorResources extends com.zalrebex.project.R.color {
}
