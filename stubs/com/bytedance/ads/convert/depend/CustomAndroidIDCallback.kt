// Stand-in for the ad-conversion SDK's custom Android ID callback interface.
package com.bytedance.ads.convert.depend

interface CustomAndroidIDCallback {
    fun get(): String
}
