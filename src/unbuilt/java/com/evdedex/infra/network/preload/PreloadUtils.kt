/*
 * Fills the cache with the data a brand needs, in two stages. performPreload filters the caller's
 * pinning pairs and starts performInternalPreload, which asks the LPTag domain for service domains
 * and retries after a delay on RetryException. On success it schedules performSecondaryPreload on
 * a pool thread, which runs the site settings and configuration requests together and waits until
 * both have reported. Every final result reaches the caller through a main-thread Handler, and the
 * same CacheManager and certificate list pass through every stage.
 */
package com.evdedex.infra.network.preload

import android.os.Handler
import android.os.Looper
import androidx.annotation.WorkerThread
import com.evdedex.infra.ICallback
import com.evdedex.infra.Infra
import com.evdedex.infra.configuration.LptagEnvironment
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.network.http.requests.ConfigurationRequest
import com.evdedex.infra.network.http.requests.LPTagRequest
import com.evdedex.infra.network.http.requests.SiteSettingsRequest
import com.evdedex.infra.utils.FileUtils
import com.evdedex.infra.utils.ThreadPoolExecutor
import com.evdedex.infra.utils.Utils
import com.evdedex.infra.utils.cache.CacheManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

object PreloadUtils {

    private const val TAG = "PreloadUtils"

    private const val AC_CDN_DOMAIN_KEY = "acCdnDomain"
    private const val LE_CDN_DOMAIN_KEY = "leCdnDomain"

    /**
     * The handler is bound to the main looper, so each final onSuccess or onError runs on the main
     * thread, whichever thread the requests finish on.
     */
    private val uiHandler: Handler = Handler(Looper.getMainLooper())



    /**
     * Perform preload required data:
     * 1. Call LPTag domain to get further actual domains
     * 2. Call the actual domain of configuration to get the configuration
     * 3. Call the actual domain of site settings to get the pointers
     */
    @JvmStatic
    fun performPreload(
        brandId: String,
        certs: List<Pair<String, String>>,
        callback: ICallback<Void, Exception>
    ) {

        val context = Infra.instance.applicationContext
        val cacheManager = FileUtils.getCacheManager(context)

        // A pair with a blank domain, or with a key that Utils.isValidCertificateKey rejects, is
        // dropped with a debug log. The rest are joined as "domain;key", so ("a.com", k) with a
        // valid k becomes "a.com;k". An empty result is passed on as it is.
        val normalizeMap = certs.mapNotNull { (domain, key) ->
            val normalizedDomain = domain.ifBlank { null } ?: run {
                LPLog.d(TAG, "Skipping pinning key $key, because domain is empty")
                return@mapNotNull null
            }

            val normalizedKey =
                if (Utils.isValidCertificateKey(key)) key else run {
                    LPLog.d(TAG, "Skipping pinning key $key, because it is not valid")
                    return@mapNotNull null
                }

            normalizedDomain to normalizedKey
        }

        performInternalPreload(cacheManager, brandId, normalizeMap.map { "${it.first};${it.second}" }, 1, callback)
    }

    private fun performInternalPreload(
        cacheManager: CacheManager,
        brandId: String,
        certs: List<String>,
        attempt: Int,
        callback: ICallback<Void, Exception>
    ) {
        // The LPTag domain is read again on each attempt rather than captured once.
        val domain = LptagEnvironment.getLptagDomain()

        val lpTagCallback = object : ICallback<LPTagRequest.Response, Exception> {
            override fun onSuccess(response: LPTagRequest.Response?) {
                // We can extract further domains, continue to execute other requests
                val secondaryPreloadTask = Runnable {
                    // A null response, or one without services, gives an empty map, and the
                    // secondary stage then fails because the site settings domain is missing.
                    performSecondaryPreload(cacheManager, brandId, certs, response?.services ?: mapOf(), callback)
                }
                // The task is scheduled on the thread pool with no delay, so the blocking wait in
                // performSecondaryPreload runs on a pool thread.
                ThreadPoolExecutor.executeDelayedNonCancelableTask(secondaryPreloadTask, 0)
            }

            override fun onError(exception: Exception?) {
                when(exception){
                    is LPTagRequest.RetryException -> {
                        // attempt starts at 1 and grows by one per retry. With maxRetryAttempts of
                        // 3, attempts 1 and 2 reschedule after delayInMillis, and attempt 3
                        // reports failure.
                        if (attempt >= exception.maxRetryAttempts){
                            uiHandler.post { callback.onError(Exception("Failed to preload data.")) }
                        } else {
                            val retryRunnable = Runnable {
                                performInternalPreload(cacheManager, brandId, certs, attempt + 1, callback)
                            }
                            ThreadPoolExecutor.executeDelayedNonCancelableTask(retryRunnable, exception.delayInMillis)
                        }
                    }
                    // Any other error, pass to the callback
                    else -> {
                        uiHandler.post { callback.onError(exception) }
                    }
                }
            }
        }

        val lpTagRequest = LPTagRequest(domain, brandId, certs, cacheManager, lpTagCallback)
        lpTagRequest.execute()
    }

    @WorkerThread
    private fun performSecondaryPreload(
        cacheManager: CacheManager,
        brandId: String,
        certs: List<String>,
        services: Map<String, String>,
        callback: ICallback<Void, Exception>
    ) {
        // The count of 2 matches the two requests. Both domains are checked before either request
        // runs, so an early return never leaves a request running with no one waiting on it.
        val executionLatch = CountDownLatch(2)
        val siteSettingDomain = services[AC_CDN_DOMAIN_KEY] ?:  run {
            uiHandler.post { callback.onError(Exception("Failed to receive site cettings domain")) }
            return
        }
        val occurredException: AtomicReference<Exception?> = AtomicReference(null)
        val siteSettingsRequestCallback = object : ICallback<String, Exception> {
            override fun onSuccess(response: String?) {
                executionLatch.countDown()
            }
            override fun onError(exception: Exception?) {
                // compareAndSet keeps only the first error, so if both requests fail, the later
                // exception is dropped.
                occurredException.compareAndSet(null, exception ?: Exception("Failed to perform site settings request"))
                executionLatch.countDown()
            }
        }
        val siteSettingsRequest = SiteSettingsRequest(siteSettingDomain, brandId, certs, cacheManager, siteSettingsRequestCallback)

        val configDomain = services[LE_CDN_DOMAIN_KEY] ?: run {
            uiHandler.post { callback.onError(Exception("Failed to receive configuration settings domain")) }
            return
        }
        val configurationRequestCallback = object : ICallback<String, Exception> {
            override fun onSuccess(response: String?) {
                executionLatch.countDown()
            }
            override fun onError(exception: Exception?) {
                occurredException.compareAndSet(null, exception ?: Exception("Failed to perform configuration request"))
                executionLatch.countDown()
            }
        }
        val configurationRequest = ConfigurationRequest(
            configDomain, certs, cacheManager, configurationRequestCallback
        )

        siteSettingsRequest.execute()
        configurationRequest.execute()

        // This blocks the pool thread until both callbacks have counted down, so the result is
        // posted only after both requests have finished.
        executionLatch.await()
        val exception = occurredException.get()
        uiHandler.post {
            if (exception != null) {
                callback.onError(exception)
            } else {
                callback.onSuccess(null)
            }
        }
    }
}
