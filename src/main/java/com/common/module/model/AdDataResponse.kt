/*
 * Gson fills these fields by name. Every field is nullable or has a default, so a key missing from
 * the JSON leaves its value unset.
 */
package com.common.module.model

/**
 * The ad server's answer to GET /app/getAds (read with Gson): the ad categories, an error flag and,
 * when the app's status changed, the promoted app that DemoActivity shows.
 */
class AdDataResponse {
    var data: List<AdCategory>? = null
    var isError = false
    var changeStatus: ChangeStatus? = null

    class AdCategory {
        /**
         * With the element type Any, Gson fills this list with raw maps and lists rather than
         * typed objects.
         */
        var adsOfThisCategory: List<Any>? = null
    }

    /** buttonText holds the two button labels as "install##skip". */
    class ChangeStatus {
        var appLogo: String? = null
        var description: String? = null
        var buttonText: String? = null
        var playStoreUrl: String? = null
    }
}
