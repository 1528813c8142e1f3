/*
 * Exposes the app's generated string resource IDs in package q3 by subclassing.
 */
package q3;

public class ResourceStrings extends com.zalrebex.project.R.string {
}
