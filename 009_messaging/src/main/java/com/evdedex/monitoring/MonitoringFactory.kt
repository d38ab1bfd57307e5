/*
 * Stand-in for the entry of the SDK's monitoring module, which is not part of this code: nothing
 * here initialises monitoring, so its callers skip it.
 */
package com.evdedex.monitoring

import com.evdedex.messaging.controller.connection.IConnectionParamsCache

object MonitoringFactory {

    class Monitoring(val paramsCache: IConnectionParamsCache)

    private var monitoring: Monitoring? = null

    fun isInitialized(): Boolean = monitoring != null

    fun getMonitoring(): Monitoring = checkNotNull(monitoring) { "monitoring is not initialised" }
}
