package com.evdedex.infra.model.types

/**
 * A participant's typing state, as chat state events carry it.
 */
enum class ChatState {
    ACTIVE, INACTIVE, GONE, COMPOSING, PAUSE
}
