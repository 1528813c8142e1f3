/*
 * Exposes the app's layout resource ids under this name by inheritance.
 */
package q3;

public class LayoutRes extends com.zalrebex.project.R.layout {
}
