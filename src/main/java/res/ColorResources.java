/*
 * Exposes the app's generated color resource IDs in package res by subclassing.
 */
package res;

public class ColorResources extends com.zalrebex.project.R.color {
}
