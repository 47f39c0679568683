/*
 * Drives the payment bridge and two plug-ins under Robolectric the way a game engine would. A
 * payment server runs locally, and its URL goes into a system property before initSDK. One
 * activity, stored as UnityPlayer.currentActivity, serves all calls. Bridge answers arrive as JSON
 * strings through the shared callback, which prints them and appends them to results; answer and
 * runUntil advance the main looper until a new one shows up. The plug-in part sends a storage-low
 * broadcast and runs the screenshot tool's setup, then reads back what UnityPlayer.messages and
 * the shadow activity recorded.
 */
package com.taptap.payment.sdk.example

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.evrimex.xbsdk.Tools
import com.syvibex.screenshot.mediaprojection.ScreenShotTool
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.page.PaymentActivity
import com.taptap.payment.sdk.unity.BridgePaymentService
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import com.unity3d.player.UnityPlayer
import java.time.Duration
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.backend.PaymentBackend

/**
 * Does the engine's part: calls the payment bridge and the two plug-ins as the game engine would
 * and prints what comes back. The backend stand-in plays the payment server.
 */
@RunWith(RobolectricTestRunner::class)
class EngineExample {

    private val bridge: BridgePaymentService by ServiceManagerComponent.inject()
    private val results = mutableListOf<String>()
    /**
     * Every bridge answer lands here, and answer() detects a new one by the list growing.
     */
    private val callback: (String) -> Unit = { results += it; println("  -> $it") }

    /** Lets the main thread run, its clock following real time, until [done]. */
    private fun runUntil(done: () -> Boolean) {
        // 600 rounds of 100 ms let the looper clock run for up to 60 s before giving up.
        repeat(600) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The short real sleep lets work on other threads get posted between rounds.
            Thread.sleep(10)
        }
        error("no answer")
    }

    /** Does [action] and waits for the bridge's answer. */
    private fun answer(action: () -> Unit): JSONObject {
        // With 2 answers already stored, it waits for a third and parses that one.
        val count = results.size
        action()
        runUntil { results.size > count }
        return JSONObject(results.last())
    }

    @Test
    fun run() {
        val backend = PaymentBackend().start()
        // Set before initSDK so the bridge's requests can reach the local server.
        System.setProperty(TapHttp.SERVER_URL_PROPERTY, backend.url)
        println("backend stand-in at ${backend.url}")
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val activity = UnityPlayer.currentActivity

        println("initSDK")
        bridge.initSDK(activity, "example-client", "example-token", """{"regionCode":1,"enableLog":true}""")

        println("retrieveProducts [gems_100, no_ads, unknown]")
        answer { bridge.retrieveProducts(arrayOf("gems_100", "no_ads", "unknown"), callback) }

        println("purchase gems_100")
        // Not wrapped in answer, because the reply comes only after the checkout page below is
        // closed.
        bridge.purchase(activity, "gems_100", "player-42", callback)
        runUntil { shadowOf(activity).peekNextStartedActivity() != null }
        // Reading nextStartedActivity also consumes the recorded intent.
        val opened = shadowOf(activity).nextStartedActivity
        println("  opened ${opened.component?.className}")
        println("  the player closes the checkout page")
        // The page is built from the very intent that purchase started, so it gets that intent's
        // extras.
        val page = Robolectric.buildActivity(PaymentActivity::class.java, opened).setup().get()
        answer { page.findViewById<View>(R.id.close).performClick() }

        // The billing stand-in answers unpaid: nothing was bought, so nothing is left to restore or finish.
        println("restorePurchase")
        answer { bridge.restorePurchase(callback) }
        println("finishTransaction unknown-order")
        bridge.finishTransaction("unknown-order")
        backend.stop()

        println("plug-in Tools: isEmulator=${Tools.isEmulator()} sdCardFreeMB=${Tools.readSDCard()} systemFreeMB=${Tools.readSystem()}")
        // Cleared so that only messages from the plug-in calls below are printed.
        UnityPlayer.messages.clear()
        Tools.initLowBlock()
        activity.sendBroadcast(Intent(Intent.ACTION_DEVICE_STORAGE_LOW))
        Tools.UnityCallAndroid()
        // Runs the main-thread work that the broadcast and UnityCallAndroid posted, before the
        // messages are read.
        shadowOf(Looper.getMainLooper()).idle()
        UnityPlayer.messages.forEach { println("  engine got ${it.toList()}") }

        println("plug-in ScreenShotTool: setup(activity, 0.5)")
        val screenShot = ScreenShotTool.getInstance()
        screenShot.setup(activity, 0.5f)
        // Lets the main-thread work posted by setup run, so a permission request it starts gets
        // recorded.
        shadowOf(Looper.getMainLooper()).idle()
        println("  asked for ${shadowOf(activity).nextStartedActivityForResult?.intent?.component}")
        // No consent result has been delivered to the tool at this point.
        println("  captureBitmap before the permission: ${screenShot.captureBitmap()}")
        screenShot.stop()
        screenShot.changeSizeFactor(0.25f)
        println("  changeSizeFactor after stop: the tool waits for the next setup")
    }
}
