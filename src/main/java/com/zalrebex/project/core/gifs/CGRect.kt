package com.zalrebex.project.core.gifs

/**
 * A rectangle in pixels, in the way of UIKit: the top-left [origin] and the [size].
 */
class CGRect {

    /** A point in pixels. */
    class Point {
        var x = 0f
        var y = 0f
    }

    /** A width and height in pixels. */
    class Size {
        var width = 0f
        var height = 0f
    }

    val origin = Point()
    val size = Size()
}
