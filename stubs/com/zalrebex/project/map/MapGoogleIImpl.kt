// Stand-in for Google Maps (not rebuilt here): the map kit that MainApp hands out on devices with Google services.
package com.zalrebex.project.map

import android.content.Context

class MapGoogleIImpl(val context: Context) : IMapKit
