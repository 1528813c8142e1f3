/*
 * Exposes the same generated dimension resource IDs in package res under another name.
 */
package res;

public class DimensionResources extends com.zalrebex.project.R.dimen {
}
