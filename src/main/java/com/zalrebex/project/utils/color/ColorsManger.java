/*
 * Exposes the app's colour resource ids under this name by inheritance.
 */
package com.zalrebex.project.utils.color;

public class ColorsManger extends com.zalrebex.project.R.color {
}
