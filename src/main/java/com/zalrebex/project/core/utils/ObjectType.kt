package com.zalrebex.project.core.utils

/** Base of the items the gallery lists and selects. */
open class ObjectType
