package com.zalrebex.project.core.utils

/** Setting keys shared by several services. */
object ZangiConfigurationEntry {
    const val PROPERTY_REG_ID = "PROPERTY_REG_ID.com.beint.zangi.core.c.b"
}
