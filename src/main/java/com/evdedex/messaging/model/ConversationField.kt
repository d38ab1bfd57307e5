/*
 * Immutable value pairing a field name and type with a user id and role.
 */
package com.evdedex.messaging.model

data class ConversationField(
    val field: String,
    val type: String,
    val userId: String,
    val role: String
)
