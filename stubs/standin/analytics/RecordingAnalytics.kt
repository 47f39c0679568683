// Stand-ins for the analytics services (OpenLogService, DBService): they record the events they are given.
package standin.analytics

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.common.services.TapOpenlog
import com.taptap.sdk.core.DBService
import com.taptap.sdk.core.TapTapPurchasedEvent
import java.util.Collections

data class OpenlogEvent(val log: String, val version: String, val action: String, val properties: Map<String, String>)

class RecordingOpenLogService : OpenLogService {

    override fun obtainOpenlog(name: String, version: String): TapOpenlog = object : TapOpenlog {
        override fun logEvent(action: String, properties: Map<String, String>) {
            events.add(OpenlogEvent(name, version, action, properties.toMap()))
        }
    }

    companion object {
        /** Every event logged through any obtained log, in order. */
        val events: MutableList<OpenlogEvent> = Collections.synchronizedList(mutableListOf())
    }
}

class RecordingDBService : DBService {

    override fun trackPaymentPurchase(event: TapTapPurchasedEvent) {
        purchases.add(event)
    }

    companion object {
        val purchases: MutableList<TapTapPurchasedEvent> = Collections.synchronizedList(mutableListOf())
    }
}
