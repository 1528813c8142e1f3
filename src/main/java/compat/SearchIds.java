/*
 * Exposes the AppCompat library's view id constants under this name by inheritance.
 */
package compat;

public class SearchIds extends androidx.appcompat.R.id {
}
