package com.zalrebex.project.map

/** A maps implementation, as the application's map factory returns it. */
interface IMapKit
