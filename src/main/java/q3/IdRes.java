/*
 * Exposes the app's view id constants under this name by inheritance.
 */
package q3;

public class IdRes extends com.zalrebex.project.R.id {
}
