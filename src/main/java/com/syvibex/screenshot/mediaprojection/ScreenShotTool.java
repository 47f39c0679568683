/*
 * Captures screen images through MediaProjection for a single shared instance. setup binds a host
 * activity, adds a ScreenShotFragment and starts an orientation listener.
 * onPermissionGrantedFromFragment forwards the granted result to ScreenShotService, and
 * onMediaProjectionCreatedFromService stores the projection and builds an ImageReader fed by a
 * VirtualDisplay. The reader's listener sets isImageAvailable, which captureBitmap requires before
 * it reads a frame, together with isPaused being false. Rotation and size-factor changes rebuild
 * that pipeline, and stop or onFragmentDestroy release it and clear the activity, so a new setup
 * is needed afterwards.
 */
package com.syvibex.screenshot.mediaprojection;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 截屏截图的管理类，负责管理整个功能生命周期
 */
public class ScreenShotTool {
    /**
     * log的tag
     */
    public final String tag = "UWA_AAR_ScreenShot";
    /**
     * 压缩后允许的最小尺寸
     */
    final int minImageLength = 90;
    /**
     * 像素类型定义为RGBA8888
     */
    int defaultImageFormat = PixelFormat.RGBA_8888;
    /**
     * 开启活动的父级Activity
     */
    private Activity hostActivity;
    /**
     * 保存有权限的mediaProjection
     */
    MediaProjection mediaProjection;
    /**
     * 当前的显示窗口
     */
    Display displayWindow;
    /**
     * 图片输出接口
     */
    ImageReader imageReader;
    /**
     * 虚拟显示
     */
    VirtualDisplay virtualDisplay;
    /**
     * 窗口发生转动时，重新取参数
     */
    OrientationChangeCallback orientationChangeCallback;
    /**
     * 上一次的旋转角度
     */
    int lastRotation;
    /**
     * 截图比例
     */
    float shortSideFactor;
    /**
     * activity是否不可见
     */
    boolean isPaused;
    /**
     * Fragment是否将要被销毁
     */
    boolean isFragmentDestroying;
    /**
     * 是否已经生成了图片，可以直接取
     */
    boolean isImageAvailable;
    /**
     * 申请权限和服务的fragment
     */
    private ScreenShotFragment screenShotFragment;

    /**
     * 构造函数
     */
    public ScreenShotTool() {
    }

    /**
     * 获取截屏截图管理类单例
     */
    public static ScreenShotTool getInstance() {
        // The enum constant is built once, during class initialization, which the JVM runs a
        // single time even across threads.
        return ScreenShotToolEnum.INSTANCE.getInstance();
    }

    /**
     * 当前的activity完成了创建，传递进来并保存为成员变量
     * 初始化窗口信息，记录窗口信息
     * 创建fragment，向系统请求使用mediaProjection权限
     * 初始化OrientationChangeCallback
     */
    public void setup(Activity hostActivity, float shortSideFactor) {
        if (hostActivity == null) {
            Utils.doLog(tag, Log.DEBUG, "ScreenShotTool Null Host Activity");
            return;
        }
        // A new setup starts with no frame until the rebuilt pipeline delivers one.
        isImageAvailable = false;
        this.shortSideFactor = shortSideFactor;
        this.hostActivity = hostActivity;
        displayWindow = this.hostActivity.getWindowManager().getDefaultDisplay();
        lastRotation = displayWindow.getRotation();
        // Any fragment from an earlier setup is removed first, so at most one ScreenShotFragment
        // is tracked.
        if (screenShotFragment != null) {
            this.hostActivity.getFragmentManager()
                    .beginTransaction()
                    .remove(screenShotFragment)
                    .commit();
        }
        screenShotFragment = new ScreenShotFragment();
        isFragmentDestroying = false;
        FragmentTransaction transaction = this.hostActivity.getFragmentManager().beginTransaction();
        transaction.add(screenShotFragment, "ScreenShotFragment");
        transaction.commit();
        // A listener from an earlier setup stops here, so only the new activity's listener runs.
        if (orientationChangeCallback != null) {
            orientationChangeCallback.disable();
        }
        orientationChangeCallback = new OrientationChangeCallback(this.hostActivity);
        // canDetectOrientation is false when the device lacks a suitable sensor, and then rotation
        // never triggers a rebuild.
        if (orientationChangeCallback.canDetectOrientation()) {
            orientationChangeCallback.enable();
        }
    }

    /**
     * 更改输出图片大小时，重新设定输出参数
     */
    public void changeSizeFactor(float shortSideFactor) {
        this.shortSideFactor = shortSideFactor;
        // Before a projection exists the rebuild returns early, so the factor is only stored and
        // applied when the pipeline is first built.
        createImageReaderAndVirtualDisplay();
    }

    /**
     * 捕获图片，并转换为Bitmap返回
     */
    public Bitmap captureBitmap() {
        // isPaused is set by onPause and stop and cleared by onResume, so frames are refused while
        // the activity is hidden.
        if (isPaused) {
            Utils.doLog(tag, Log.DEBUG, "ScreenShotTool Current activity is paused, ignore request!");
            return null;
        }
        if (!isImageAvailable) {
            Utils.doLog(tag, Log.DEBUG, "ScreenShotTool Current image is unavailable!");
            return null;
        }
        try {
            Utils.doLog(tag, Log.DEBUG, "ScreenShotTool ImageAvailable");
            // acquireLatestImage skips older queued frames, and the reader holds at most two.
            Image image = imageReader.acquireLatestImage();
            int width = image.getWidth();
            int height = image.getHeight();
            Utils.doLog(tag, Log.DEBUG, "ScreenShotTool Bitmap Width:" + width + " Height:" + height);

            Image.Plane[] planes = image.getPlanes();
            Image.Plane plane = planes[0];
            ByteBuffer buffer = plane.getBuffer();
            int pixelStride = plane.getPixelStride();
            int rowStride = plane.getRowStride();
            Utils.doLog(tag, Log.DEBUG, "ScreenShotTool PixelStride:" + pixelStride +
                    " RowStride:" + rowStride);
            // Rows can be wider than the image. With width 1080, pixelStride 4 and rowStride 4352,
            // padding is 32 bytes, so bitmapWidth is 1080 + 8 = 1088 and the final crop brings it
            // back to 1080.
            int rowPadding = rowStride - pixelStride * width;
            int bitmapWidth = width + rowPadding / pixelStride;
            Utils.doLog(tag, Log.DEBUG, "ScreenShotTool RowPadding:" + rowPadding +
                    " BitmapWidth:" + bitmapWidth);
            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, height, Bitmap.Config.ARGB_8888);
            if (defaultImageFormat == PixelFormat.RGB_888) {
                byte[] data = new byte[bitmapWidth * height * 32];
                // Each source pixel has 3 bytes and each target pixel 4, so i steps by 3, j by 4,
                // and the fourth byte is set to opaque alpha.
                for (int i = 0, j = 0; i < buffer.capacity(); i = i + 3, j = j + 4) {
                    data[j] = buffer.get();
                    data[j + 1] = buffer.get();
                    data[j + 2] = buffer.get();
                    data[j + 3] = (byte) 0xff;
                }
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
            } else {
                bitmap.copyPixelsFromBuffer(buffer);
            }
            image.close();
            // A successful read leaves isImageAvailable true, so later calls read again without
            // waiting for the listener.
            return Bitmap.createBitmap(bitmap, 0, 0, width, height);
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
            // When the exception text contains "0x3", the format switches to RGB_888 and the
            // pipeline is rebuilt, so later frames go through the 3-to-4-byte loop above.
            if (e.toString().contains("0x3")) {
                Utils.doLog(tag, Log.DEBUG, "ScreenShotTool Change Format to RGB888");
                defaultImageFormat = PixelFormat.RGB_888;
                createImageReaderAndVirtualDisplay();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Any failure clears the flag, so calls return null until the listener reports a new
        // frame.
        isImageAvailable = false;
        return null;
    }

    /**
     * 捕获图片，并保存到指定位置
     */
    public void captureAndSave(String filePath) {
        Bitmap bitmap = captureBitmap();
        if (bitmap != null) {
            // try-with-resources closes the stream even when compression fails; a null bitmap
            // writes no file.
            try (FileOutputStream fileOutputStream = new FileOutputStream(filePath)) {
                Utils.doLog(tag, Log.DEBUG, "FileSize:" + bitmap.getByteCount() + " Save to "
                        + filePath);
                // Saved as JPEG at quality 80 no matter what extension filePath has.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void capture() {
        Utils.doLog(tag, Log.DEBUG, "ScreenShotTool capture");
        if (hostActivity == null) {
            return;
        }
        // Files go to the app-specific external directory, named by the current time in
        // milliseconds.
        String basePath = hostActivity.getExternalFilesDir(null).getAbsolutePath();
        String fileName = System.currentTimeMillis() + ".jpg";
        captureAndSave(basePath + File.separator + fileName);
    }

    /**
     * 窗口暂停了，设置标记位
     */
    public void onPause() {
        Utils.doLog(tag, Log.DEBUG, "ScreenShotTool onPause");
        isPaused = true;
    }

    /**
     * 窗口开始了，重置标记位
     */
    public void onResume() {
        Utils.doLog(tag, Log.DEBUG, "ScreenShotTool onResume");
        isPaused = false;
    }

    /**
     * 清理资源，重置标记位
     */
    public void stop() {
        Utils.doLog(tag, Log.DEBUG, "ScreenShotTool stop");
        // Marks the tool as paused with no frame, so captureBitmap returns null until setup and a
        // new frame.
        isPaused = true;
        isImageAvailable = false;
        if (orientationChangeCallback != null) {
            orientationChangeCallback.disable();
            orientationChangeCallback = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        // The projection ends with the service, so nothing is rebuilt until the next setup grants one.
        mediaProjection = null;
        if (hostActivity != null) {
            // When called from onFragmentDestroy, the fragment is already being destroyed, so no
            // remove transaction is committed.
            if (!isFragmentDestroying && screenShotFragment != null) {
                hostActivity.getFragmentManager()
                        .beginTransaction()
                        .remove(screenShotFragment)
                        .commit();
                isFragmentDestroying = false;
            }
            screenShotFragment = null;
            hostActivity.stopService(new Intent(hostActivity.getApplicationContext(),
                    ScreenShotService.class));
            hostActivity = null;
        }
    }

    /**
     * Fragment销毁了，设置标记位
     */
    public void onFragmentDestroy() {
        isFragmentDestroying = true;
        stop();
    }

    /**
     * fragment申请到权限后，进行回调。请求服务开启截屏截图功能。
     */
    public void onPermissionGrantedFromFragment(Intent data) {
        // Needs a host activity from setup; after stop, hostActivity is null.
        Intent intent = new Intent(hostActivity.getApplicationContext(), ScreenShotService.class);
        intent.putExtra("data", data);
        Utils.doLog(tag, Log.DEBUG, "ScreenShotTool startService");
        hostActivity.startService(intent);
    }

    /**
     * 服务已开，拿到申请到的mediaProjection，初始化管道
     */
    public void onMediaProjectionCreatedFromService(MediaProjection mediaProjection) {
        if (mediaProjection == null) {
            return;
        }
        this.mediaProjection = mediaProjection;
        createImageReaderAndVirtualDisplay();
    }

    /**
     * 初始化管道，每次更改输出都需要更改参数，都需要重新初始化
     */
    private void createImageReaderAndVirtualDisplay() {
        // Without a projection there is nothing to draw into a display, so the reader and display
        // are left as they are.
        if (mediaProjection == null) {
            return;
        }
        isImageAvailable = false;
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if (imageReader != null) {
            imageReader.close();
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics gives the full display size, including system bars.
        displayWindow.getRealMetrics(displayMetrics);
        // Stored so the orientation listener compares against the rotation this pipeline was built
        // for.
        lastRotation = displayWindow.getRotation();
        int dpi = displayMetrics.densityDpi;
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // A factor of 0 or less keeps full resolution. A factor up to 1 scales both sides: 0.5 on
        // 1080×2340 gives 540×1170. A larger factor sets the short side in pixels, at least
        // minImageLength: 720 on 1080×2340 portrait gives 720×1560, and 50 is raised to 90.
        if (this.shortSideFactor > 0) {
            if (shortSideFactor <= 1) {
                width = (int) (width * shortSideFactor);
                height = (int) (height * shortSideFactor);
            } else {
                if (shortSideFactor < minImageLength) {
                    // The field itself is clamped, so the raised value stays for later rebuilds as
                    // well.
                    this.shortSideFactor = minImageLength;
                }
                float shortSide = shortSideFactor;
                if (width < height) {
                    width = (int) shortSide;
                    height = width * displayMetrics.heightPixels / displayMetrics.widthPixels;
                } else {
                    height = (int) shortSide;
                    width = height * displayMetrics.widthPixels / displayMetrics.heightPixels;
                }
            }
        }
        Utils.doLog(tag, Log.DEBUG, "ScreenShotTool Set Width:" + width + " Height:" + height
                + " DPI:" + dpi);
        Utils.doLog(tag, Log.DEBUG, "ScreenShotTool init ImageReader");
        imageReader = ImageReader.newInstance(width, height,
                defaultImageFormat, 2);
        Handler handler =
                new Handler(hostActivity.getApplicationContext().getMainLooper());
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Utils.doLog(tag, Log.DEBUG, "ScreenShotTool ImageAvailableListener");
                isImageAvailable = true;
            }
        }, handler);
        Utils.doLog(tag, Log.DEBUG, "ScreenShotTool init VirtualDisplay");
        // The virtual display draws into the reader's surface at the computed size, so each new
        // frame fires the listener above.
        virtualDisplay = mediaProjection.createVirtualDisplay("UWA_ScreenShot", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                imageReader.getSurface(), null, null);
    }

    /**
     * 侦测屏幕是否发生旋转，发生后重置
     */
    private class OrientationChangeCallback extends OrientationEventListener {
        public OrientationChangeCallback(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            int newRotation = displayWindow.getRotation();
            // Orientation events fire on small sensor changes; the pipeline is rebuilt only when
            // the display rotation itself changes, because width and height swap.
            if (newRotation != lastRotation) {
                Utils.doLog(tag, Log.DEBUG,
                        "ScreenShotTool onOrientationChanged from " + lastRotation +
                                " to " + newRotation);
                createImageReaderAndVirtualDisplay();
            }
        }
    }

    /**
     * 实例枚举类
     */
    private enum ScreenShotToolEnum {
        INSTANCE;
        private final ScreenShotTool instance;

        ScreenShotToolEnum() {
            instance = new ScreenShotTool();
        }

        private ScreenShotTool getInstance() {
            return instance;
        }
    }
}
