/*
 * Exposes the same generated string resource IDs in package res under another name.
 */
package res;

public class StringResources extends com.zalrebex.project.R.string {
}
