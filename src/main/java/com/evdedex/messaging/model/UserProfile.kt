/*
 * Holds optional name, phone, nickname and avatar values for a user, created either directly or
 * through the nested Builder, whose setters each return the same builder so calls can be chained
 * in any order before build(). Every construction, from the Builder or otherwise, runs the init
 * block, which writes a verbose log line containing the instance after it has passed through
 * LPLog.mask.
 */
package com.evdedex.messaging.model

import com.evdedex.infra.log.LPLog

/**
 * This object describes the user's parameters
 */

data class UserProfile(val firstName: String?,
                       val lastName: String?,
                       val phoneNumber: String?,
                       val nickname: String?,
                       val avatarUrl: String?) {

    /**
     * Mutable staging area whose fields all start null, so any setter that is never called leaves
     * that property null in the built profile.
     */
    class Builder {
        private var firstName: String? = null
        private var lastName: String? = null
        private var phoneNumber: String? = null
        private var nickname: String? = null
        private var avatarUrl: String? = null

        fun firstName(firstName: String?): Builder {
            this.firstName = firstName; return this
        }

        fun lastName(lastName: String?): Builder {
            this.lastName = lastName
            return this
        }

        fun nickname(nickname: String?): Builder {
            this.nickname = nickname
            return this
        }

        fun phoneNumber(phoneNumber: String?): Builder {
            this.phoneNumber = phoneNumber; return this
        }

        fun avatarUrl(avatarUrl: String?): Builder {
            this.avatarUrl = avatarUrl
            return this
        }

        /**
         * Each call creates a new UserProfile from the current values, so one Builder can produce
         * several profiles. The argument order must match the constructor, with phone before
         * nickname.
         */
        fun build(): UserProfile {
            return UserProfile(
                firstName,
                lastName,
                phoneNumber,
                nickname,
                avatarUrl
            )
        }
    }

    /**
     * Runs for every instance, including ones made by build() and by the data-class copy(), so
     * each new profile is logged once.
     */
    init {
        LPLog.v(TAG, "Built a " + LPLog.mask(this))
    }

    companion object {
        private const val TAG = "UserProfile"
    }
}
