// Stand-in for Google Play services' advertising id client, which no registry here serves and
// which is not rebuilt: it only lets the SDK run. The id is a random UUID made once per run.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    private val runId = UUID.randomUUID().toString()

    class Info(val id: String)

    /**
     * Never throws and ignores context, unlike Play services, which throws on the main thread.
     */
    fun getAdvertisingIdInfo(context: Context): Info = Info(runId)
}
