package com.zalrebex.project

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zalrebex.project.core.services.impl.ZangiNetworkService
import com.zalrebex.project.map.IMapKit
import com.zalrebex.project.map.IZMapView
import com.zalrebex.project.push.DeviceServices
import com.zalrebex.project.push.IPushKit
import com.zalrebex.project.services.PassCodeController
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The application base: the build's version and id, the device's map and push implementations, and the
 * app-wide context, main-thread handler and background executors.
 */
abstract class MainApplication : Application() {

    abstract val versionCode: Int

    abstract val versionName: String

    abstract val applicationId: String

    lateinit var mapKit: IMapKit
        private set

    var pushKit: IPushKit? = null
        private set

    lateinit var mapView: IZMapView
        private set

    abstract fun getAvailableService(context: Context): DeviceServices

    abstract fun getMapFactory(typePush: DeviceServices): IMapKit

    abstract fun getPushFactory(typePush: DeviceServices): IPushKit?

    abstract fun getMapViewFactory(typePush: DeviceServices): IZMapView

    override fun onCreate() {
        super.onCreate()
        sharedInstance = this
        context = applicationContext
        mainHandler = Handler(Looper.getMainLooper())
        val services = getAvailableService(this)
        mapKit = getMapFactory(services)
        pushKit = getPushFactory(services)
        mapView = getMapViewFactory(services)
        ZangiNetworkService.start()
        registerActivityLifecycleCallbacks(PassCodeController.LockLifecycleCallbacks())
    }

    companion object {
        var context: Context? = null

        @get:JvmName("mainContext")
        val mainContext: Context
            get() = context!!

        lateinit var sharedInstance: MainApplication

        lateinit var mainHandler: Handler

        val requestServiceExecutor: Executor = Executors.newCachedThreadPool()

        val mainExecutor2: Executor = Executors.newSingleThreadExecutor()

        val contactExecutor: Executor = Executors.newSingleThreadExecutor()

        fun getMainContext(): Context = mainContext
    }
}
