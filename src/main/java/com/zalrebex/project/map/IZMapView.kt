package com.zalrebex.project.map

/** A map view implementation, as the application's map view factory returns it. */
interface IZMapView
