package com.zalrebex.project.screens.register

/** Marks the activity that holds the sign-in pages. */
interface LoginPagesListener
