/*
 * Detects whether the app runs on an emulator or a real phone, reports free space on external
 * storage and on the system partition, and links Unity with Android. isEmulator combines five
 * checks: the dialer, the CPU info text, build strings, the Bluetooth adapter and the light
 * sensor. The static context is read from UnityPlayer.currentActivity once, when the class loads,
 * so that activity must exist before any Tools method that uses it runs. The storage receiver is
 * registered only through initLowBlock or registerBroadcastReceiver.
 */
package com.evrimex.xbsdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class Tools {
    /**
     * 应用的上下文
     */
    protected static Context context = UnityPlayer.currentActivity;

    /**
     * Only registers the storage receiver, so calling it twice registers the same receiver again.
     */
    public static void initLowBlock() {
        registerBroadcastReceiver();
    }

    /**
     * 为存储状态广播注册过滤器
     */
    public static void registerBroadcastReceiver() {
        final IntentFilter lowMemoryFilter = new IntentFilter();

        lowMemoryFilter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
        lowMemoryFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        lowMemoryFilter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);

        // With a data scheme set, this filter matches only intents that carry a file URI, such as
        // the media-mounted broadcast.
        lowMemoryFilter.addDataScheme("file");
        // Registering on the application context ties the receiver to the process rather than to
        // the Unity activity.
        context.getApplicationContext().registerReceiver(memoryBroadcastReceiver, lowMemoryFilter);
        // Storage low and ok carry no data, so they need a filter without a data scheme.
        final IntentFilter storageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
        storageFilter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
        context.getApplicationContext().registerReceiver(memoryBroadcastReceiver, storageFilter);
    }

    /**
     * 存储状态广播的接收者
     */
    private static MainBroadcastReceiver memoryBroadcastReceiver = new MainBroadcastReceiver();

    /**
     * 检测蓝牙
     */
    public static boolean notHasBlueTooth() {
        BluetoothAdapter bluetoothAdapter;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the device has no Bluetooth hardware.
        if (bluetoothAdapter == null) {
            return true;
        } else {
            // An adapter with an empty or null name is also treated as missing Bluetooth.
            if (TextUtils.isEmpty(bluetoothAdapter.getName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * DIAL检测
     */
    public static boolean noDIAL() {
        Intent dialIntent = new Intent();
        dialIntent.setData(Uri.parse("tel:123456"));
        dialIntent.setAction(Intent.ACTION_DIAL);
        // resolveActivity returns null when no installed app handles ACTION_DIAL for a tel URI, so
        // a device without a dialer counts as not a phone.
        if (dialIntent.resolveActivity(context.getPackageManager()) == null) {
            return true;
        }
        return false;
    }

    /**
     * 检测光传感器
     *
     * @return 是否没有光传感器
     */
    public static boolean notHasLightSensorManager() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when no light sensor is present.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (null == sensor) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 检测硬件
     *
     * @return 是否带有模拟器的特征
     */
    public static boolean isFeatures() {
        // True when any build string holds a generic or emulator marker. Only the "vbox" and
        // "test-keys" checks ignore case, because only they lowercase FINGERPRINT; for example, a
        // fingerprint beginning "generic/" or a manufacturer containing "Genymotion" returns true.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.toLowerCase().contains("vbox")
                || Build.FINGERPRINT.toLowerCase().contains("test-keys")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * 读取CPU信息
     */
    public static String readCpuInfo() {
        // "-" is returned when starting or reading the process throws IOException; it holds
        // neither "intel" nor "amd", so checkIsNotRealPhone then reports a real phone.
        String result = "-";
        Process process = null;
        try {
            String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
            ProcessBuilder cmd = new ProcessBuilder(args);
            process = cmd.start();
            StringBuffer sb = new StringBuffer();
            String readLine = "";
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));
            // Lines are appended with no separator, and the whole text is lowercased at the end
            // for case-free matching.
            while ((readLine = responseReader.readLine()) != null) {
                sb.append(readLine);
            }
            responseReader.close();
            result = sb.toString().toLowerCase();
        } catch (IOException ex) {
        } finally {
            // Destroying the process also closes its streams, so none stays open after a read error.
            if (process != null) {
                process.destroy();
            }
        }
        return result;
    }

    /**
     * 是否不是真机
     *
     * @return 是否不是真机
     */
    public static boolean checkIsNotRealPhone() {
        String result = readCpuInfo();
        // The text is already lowercased, so "Intel(R)" in a model name line matches "intel".
        if (result.contains("intel") || result.contains("amd")) {
            return true;
        }
        return false;
    }

    /**
     * 返回手机是否是模拟器或者虚拟机
     */
    public static boolean isEmulator() {
        // The checks short-circuit left to right, so the cat process in checkIsNotRealPhone starts
        // only when the dial check finds a dialer.
        return (noDIAL() || checkIsNotRealPhone() || isFeatures() || notHasBlueTooth() || notHasLightSensorManager());
    }

    /**
     * 读取SD卡的剩余空间（MB）
     */
    public static long readSDCard() {
        String state = Environment.getExternalStorageState();
        long sdCardInfo = 0; //SD卡的剩余空间，单位MB
        long availableBlocks = 0;
        long blockSize = 0;
        long totalBlocks = 0;

        // When storage is not mounted, blockSize and availableBlocks stay 0 and the result is 0
        // MB.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File sdcardDir = Environment.getExternalStorageDirectory();

            //得到一个磁盘状态对象
            StatFs sf = new StatFs(sdcardDir.getPath());

            //获取的到每个区块的大小
            blockSize = sf.getBlockSize();

            //获取到区块的总个数
            totalBlocks = sf.getBlockCount();

            //获取到空闲的区块的个数
            availableBlocks = sf.getAvailableBlocks();

        }
        //计算剩余的空间的大小
        sdCardInfo = availableBlocks * blockSize / 1024 / 1024;
        return sdCardInfo;
    }

    /**
     * 读取系统分区的剩余空间（MB）
     */
    public static long readSystem() {
        File pathFile = Environment.getRootDirectory();
        StatFs sf = new StatFs(pathFile.getPath());
        //获取的到每个区块的大小
        long blockSize = sf.getBlockSize();
        //获取到区块的总个数
        long blockCount = sf.getBlockCount();
        //获取到空闲的区块的个数
        long availCount = sf.getAvailableBlocks();
        // Counts blocks available to apps on the partition from Environment.getRootDirectory,
        // truncated to whole MB as in readSDCard.
        long systemInfo = availCount * blockSize / 1024 / 1024;
        return systemInfo;
    }

    /************************* U3D调用安卓方法 **************************/
    public static void UnityCallAndroid() {
        // Entry point for Unity; it only echoes back through AndroidCallUnity.
        AndroidCallUnity();
    }

    /************************* 安卓调用U3D方法 *************************/
    public static void AndroidCallUnity() {
        // UnitySendMessage calls the method "UnityMethod" on the Unity GameObject named "Launcher"
        // with one string argument.
        UnityPlayer.UnitySendMessage("Launcher", "UnityMethod", "This is args.");
    }

}
