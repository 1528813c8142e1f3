/*
 * Exposes the app's generated array resource IDs in package resources by subclassing.
 */
package resources;

public class ResourceArrays extends com.zalrebex.project.R.array {
}
