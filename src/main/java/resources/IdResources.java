/*
 * Exposes the same generated view ID constants in package resources under another name.
 */
package resources;

public class IdResources extends com.zalrebex.project.R.id {
}
