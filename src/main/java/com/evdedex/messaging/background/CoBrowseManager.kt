package com.evdedex.messaging.background

import java.util.concurrent.ConcurrentHashMap

/**
 * Which brands have a co-browse (voice or video) call on screen.
 */
class CoBrowseManager {

    private val activeBrands = ConcurrentHashMap.newKeySet<String>()

    fun setIsCobrowseActive(brandId: String, isActive: Boolean) {
        if (isActive) activeBrands.add(brandId) else activeBrands.remove(brandId)
    }

    fun isCobrowseActive(brandId: String): Boolean = activeBrands.contains(brandId)

    companion object {
        @JvmField
        val instance = CoBrowseManager()
    }
}
