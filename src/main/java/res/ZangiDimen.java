/*
 * Exposes the generated dimension resource IDs in package res under a third name.
 */
package res;

public class ZangiDimen extends com.zalrebex.project.R.dimen {
}
