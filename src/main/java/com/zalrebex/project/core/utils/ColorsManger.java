/*
 * Inherits R.color, so its colour resource ids are reachable through ColorsManger.
 */
package com.zalrebex.project.core.utils;

public class ColorsManger extends com.zalrebex.project.R.color {
}
