/*
 * Exposes the app's generated drawable resource IDs in package resources by subclassing.
 */
package resources;

public class DrawableResources extends com.zalrebex.project.R.drawable {
}
