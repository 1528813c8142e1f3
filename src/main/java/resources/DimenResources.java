/*
 * Exposes the app's generated dimension resource IDs in package resources by subclassing.
 */
package resources;

public class DimenResources extends com.zalrebex.project.R.dimen {
}
