/*
 * The entry of this SDK's monitoring: nothing in this code initialises it, so its callers skip
 * monitoring.
 */
package com.evdedex.monitoring

import com.evdedex.messaging.controller.connection.IConnectionParamsCache

object MonitoringFactory {

    class Monitoring(val paramsCache: IConnectionParamsCache)

    private var monitoring: Monitoring? = null

    fun isInitialized(): Boolean = monitoring != null

    fun getMonitoring(): Monitoring = checkNotNull(monitoring) { "monitoring is not initialised" }
}
