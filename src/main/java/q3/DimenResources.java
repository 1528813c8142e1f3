/*
 * Exposes the app's dimension resource ids under this name by inheritance.
 */
package q3;

public class DimenResources extends com.zalrebex.project.R.dimen {
}
