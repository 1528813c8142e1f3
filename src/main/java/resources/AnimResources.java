/*
 * Exposes the app's generated animation resource IDs in package resources by subclassing.
 */
package resources;

public class AnimResources extends com.zalrebex.project.R.anim {
}
