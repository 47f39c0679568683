/*
 * Checks a device-info helper under Robolectric. Its emulator checks change result as the dialer,
 * light sensor, fingerprint, Bluetooth name and model change. Its free-space figures come from
 * registered StatFs stats, and a storage broadcast reaches UnityPlayer.messages. Before each test,
 * engineStarts gives the helper and UnityPlayer the same fresh activity and empties the recorded
 * messages.
 */
package com.evrimex.xbsdk

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    private lateinit var activity: Activity

    @Before
    fun engineStarts() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The engine sets its activity before calling the plug-in; the class may already be loaded in this JVM.
        UnityPlayer.currentActivity = activity
        Tools.context = activity
        // Messages persist across tests in the same JVM, so clearing them lets each test assert on
        // a list holding only its own.
        UnityPlayer.messages.clear()
    }

    @Test
    fun isEmulatorFollowsEachCheck() {
        // Robolectric's bare device has no dialer and no light sensor.
        assertTrue(Tools.noDIAL() && Tools.notHasLightSensorManager() && Tools.isEmulator())
        // No /system/bin/cat on this host: the read gives "-", which matches no emulator CPU.
        assertEquals("-", Tools.readCpuInfo())
        assertFalse(Tools.checkIsNotRealPhone())

        // A dialer, a release-keys fingerprint, a named Bluetooth adapter and a light sensor give
        // the device what a phone has, so isEmulator turns false.
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_DIAL, Uri.parse("tel:123456")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "dialer"; name = "Dialer" } })
        ShadowBuild.setFingerprint("brand/phone/device:15/id:user/release-keys")
        BluetoothAdapter.getDefaultAdapter().setName("phone")
        shadowOf(activity.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT))
        assertFalse(Tools.isEmulator())

        // An empty adapter name alone makes isEmulator true again; the name is then restored so
        // the last case turns on the model only.
        BluetoothAdapter.getDefaultAdapter().setName("")
        assertTrue(Tools.notHasBlueTooth() && Tools.isEmulator())
        BluetoothAdapter.getDefaultAdapter().setName("phone")

        ShadowBuild.setModel("Android SDK built for x86")
        assertTrue(Tools.isFeatures() && Tools.isEmulator())
    }

    @Test
    fun freeSpaceInMegabytes() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 50_000, 2_560)
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 100_000, 50_000, 512)
        // Free space is available blocks times BLOCK_SIZE, divided down to whole megabytes; the
        // third registered figure is the available count.
        assertEquals(2_560L * ShadowStatFs.BLOCK_SIZE / 1024 / 1024, Tools.readSDCard())
        assertEquals(512L * ShadowStatFs.BLOCK_SIZE / 1024 / 1024, Tools.readSystem())

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        // An unmounted card reports 0 instead of its registered stats.
        assertEquals(0L, Tools.readSDCard())
    }

    @Test
    fun storageBroadcastReachesTheEngine() {
        Tools.initLowBlock()
        activity.applicationContext.sendBroadcast(Intent(Intent.ACTION_DEVICE_STORAGE_LOW))
        // Receivers run on the main looper, so it is drained before the message is checked.
        shadowOf(Looper.getMainLooper()).idle()
        // Each message is recorded as object name, method name and argument.
        assertEquals(listOf("Launcher", "UnityMethod", Intent.ACTION_DEVICE_STORAGE_LOW), UnityPlayer.messages.single().toList())

        UnityPlayer.messages.clear()
        Tools.UnityCallAndroid()
        assertEquals(listOf("Launcher", "UnityMethod", "This is args."), UnityPlayer.messages.single().toList())
    }
}
