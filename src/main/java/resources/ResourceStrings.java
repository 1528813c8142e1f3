/*
 * Exposes the app's generated string resource IDs in package resources by subclassing.
 */
package resources;

public class ResourceStrings extends com.zalrebex.project.R.string {
}
