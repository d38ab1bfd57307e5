package com.evdedex.infra

/**
 * The campaign a conversation was started from, as the host app hands it in.
 */
class CampaignInfo(
    val campaignId: Long?,
    val engagementId: Long?,
    val sessionId: String?,
    val visitorId: String?,
    val contextId: String?
)
