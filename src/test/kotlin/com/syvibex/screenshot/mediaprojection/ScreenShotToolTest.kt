/*
 * Drives a singleton screen-capture tool under Robolectric through permission, service start,
 * projection and capture. The first test follows setup: a tagged fragment asks for the capture
 * permission, a repeated setup puts in a new fragment, and a granted result starts a service
 * carrying the grant. The second test builds a projection by reflection. It checks that the reader
 * and virtual display follow the size factor, that pause and resume gate capture, and that stop
 * releases everything.
 */
package com.syvibex.screenshot.mediaprojection

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import java.lang.reflect.Proxy
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenShotToolTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun setupAsksPermissionAndGrantStartsTheService() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val tool = ScreenShotTool.getInstance()
        tool.setup(activity, 0.5f)
        idle()
        // The fragment is found by its tag; the request it launched is compared below with the
        // system's capture intent by component.
        val first = activity.fragmentManager.findFragmentByTag("ScreenShotFragment") as ScreenShotFragment
        val request = shadowOf(activity).nextStartedActivityForResult
        val manager = activity.getSystemService(MediaProjectionManager::class.java)
        assertEquals(manager.createScreenCaptureIntent().component, request.intent.component)

        // A second setup on the same activity replaces the fragment rather than reusing it.
        tool.setup(activity, 0.5f)
        idle()
        val second = activity.fragmentManager.findFragmentByTag("ScreenShotFragment")
        assertNotSame(first, second)

        val data = Intent("granted")
        (second as ScreenShotFragment).onActivityResult(request.requestCode, Activity.RESULT_OK, data)
        val service = shadowOf(activity.application).nextStartedService
        assertEquals(ScreenShotService::class.java.name, service.component!!.className)
        assertEquals("granted", (service.getParcelableExtra<Intent>("data"))!!.action)

        // The service is created and started by hand; with no projection yet there is no reader,
        // so captureBitmap gives null.
        val controller = Robolectric.buildService(ScreenShotService::class.java, service).create().startCommand(0, 1)
        assertNotNull(controller.get())
        assertNull(tool.captureBitmap())
        tool.stop()
        assertEquals(ScreenShotService::class.java.name, shadowOf(activity.application).nextStoppedService.component!!.className)
    }

    /** A granted projection as the system hands it out; Robolectric has no MediaProjection service. */
    private fun projection(activity: Activity): MediaProjection {
        val binder = Class.forName("android.media.projection.IMediaProjection")
        // Every boolean method of the binder proxy answers true and every other method null,
        // enough for the constructor and registerCallback to go through.
        val impl = Proxy.newProxyInstance(binder.classLoader, arrayOf(binder)) { _, m, _ ->
            if (m.returnType == Boolean::class.javaPrimitiveType) true else null
        }
        val ctor = MediaProjection::class.java.getConstructor(android.content.Context::class.java, binder)
        return (ctor.newInstance(activity, impl) as MediaProjection).apply {
            registerCallback(object : MediaProjection.Callback() {}, null)
        }
    }

    private fun frame(tool: ScreenShotTool) {
        val surface = tool.imageReader.surface
        // Posting one red frame to the reader's surface makes an image available; idling delivers
        // the reader's callback.
        surface.unlockCanvasAndPost(surface.lockCanvas(null).apply { drawColor(Color.RED) })
        idle()
    }

    @Test
    fun projectionBuildsReaderAndDisplaySizedByFactor() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val tool = ScreenShotTool.getInstance()
        tool.setup(activity, 0.5f)
        idle()
        val real = android.util.DisplayMetrics().also { tool.displayWindow.getRealMetrics(it) }
        tool.onMediaProjectionCreatedFromService(projection(activity))
        // Factor 0.5 halves the real screen: a 1080-pixel-wide screen gives a 540-pixel reader.
        assertEquals(real.widthPixels / 2, tool.imageReader.width)
        assertEquals(real.heightPixels / 2, tool.virtualDisplay.display.height)
        assertNull(tool.captureBitmap())

        // After changeSizeFactor(50f) the width is 90 and the height keeps the screen's aspect
        // with integer division: a 1080×1920 screen gives 90×160.
        tool.changeSizeFactor(50f)
        assertEquals(90, tool.imageReader.width)
        assertEquals(90 * real.heightPixels / real.widthPixels, tool.imageReader.height)

        frame(tool)
        // While paused a frame is kept but not captured: captureBitmap gives null and the image
        // stays available.
        tool.onPause()
        assertNull(tool.captureBitmap())
        assertTrue(tool.isImageAvailable)
        tool.onResume()
        // Robolectric's images carry no pixel planes, so the capture ends in its catch and waits for the next frame.
        assertNull(tool.captureBitmap())
        assertFalse(tool.isImageAvailable)

        tool.stop()
        // stop drops the reader and display, and a later resize has nothing to rebuild.
        assertNull(tool.imageReader)
        assertNull(tool.virtualDisplay)
        assertNull(tool.captureBitmap())
        tool.changeSizeFactor(0.5f)
        assertNull(tool.imageReader)
    }
}
