/*
 * Supplies fixed build identifiers and binds the application to one device-services choice.
 * Service detection always reports GOOGLE_SERVICES, and the map, map-view and push factories
 * return their Google implementations whatever typePush they receive.
 */
package com.zalrebex.project

import android.content.Context
import com.zalrebex.project.map.IMapKit
import com.zalrebex.project.map.IZMapView
import com.zalrebex.project.map.MapGoogleIImpl
import com.zalrebex.project.map.ZMapViewGoogleImpl
import com.zalrebex.project.push.DeviceServices
import com.zalrebex.project.push.IPushKit
import com.zalrebex.project.push.PushGoogleIImpl

class MainApp : MainApplication() {

    override val versionCode: Int
        get() = 176

    override val versionName: String
        get() = "1.7.6"

    override val applicationId: String
        get() = "com.vrmessaging.vrapp"

    override fun getAvailableService(context: Context): DeviceServices {
        return DeviceServices.GOOGLE_SERVICES
    }

    override fun getMapFactory(typePush: DeviceServices): IMapKit {
        // The map kit is built with mainContext rather than a caller-supplied context.
        return MapGoogleIImpl(mainContext)
    }

    override fun getPushFactory(typePush: DeviceServices): IPushKit? {
        return PushGoogleIImpl()
    }

    override fun getMapViewFactory(typePush: DeviceServices): IZMapView {
        return ZMapViewGoogleImpl()
    }
}
