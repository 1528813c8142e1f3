/*
 * Exposes the app's generated string resource IDs in package res by subclassing.
 */
package res;

public class ResourceStrings extends com.zalrebex.project.R.string {
}
