// Stand-in for the page-indicator library's animation types (the library isn't served here).
package com.zalrebex.project.utils.rd.animation.type;

public enum AnimationType {
    NONE,
    SLIDE
}
