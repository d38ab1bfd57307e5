/*
 * Enumerates three notification kinds: REGULAR, PROACTIVE and C2M.
 */
package com.evdedex.infra.model.types

enum class NotificationType {
    REGULAR,
    PROACTIVE,
    C2M
}
