/*
 * Exposes the app's array resource ids under this name by inheritance.
 */
package q3;

public class ArrayResources extends com.zalrebex.project.R.array {
}
