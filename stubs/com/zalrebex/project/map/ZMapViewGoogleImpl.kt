// Stand-in for Google Maps' map view (not rebuilt here): the view factory that MainApp hands out.
package com.zalrebex.project.map

class ZMapViewGoogleImpl : IZMapView
