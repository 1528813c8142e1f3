/*
 * Exposes the app's generated dimension resource IDs in package res by subclassing.
 */
package res;

public class DimenResources extends com.zalrebex.project.R.dimen {
}
