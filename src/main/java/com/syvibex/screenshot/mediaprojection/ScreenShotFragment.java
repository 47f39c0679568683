/*
 * Asks the system for screen-capture consent as soon as it is created, and passes a granted result
 * to the ScreenShotTool singleton. onCreate launches the capture intent with request code 1.
 * onActivityResult accepts only that code with RESULT_OK and non-null data. onDestroy tells the
 * tool only when the fragment goes away with its activity.
 */
package com.syvibex.screenshot.mediaprojection;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

/**
 * 向系统申请截屏权限的 Fragment
 */
public class ScreenShotFragment extends Fragment {
    /**
     * 申请截屏权限的请求码
     */
    static final int REQUEST_MEDIA_PROJECTION = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is non-null only while the fragment is attached, which it is during
        // onCreate.
        MediaProjectionManager manager = (MediaProjectionManager) getActivity()
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A denied or cancelled request reports nothing to the tool.
        if (requestCode == REQUEST_MEDIA_PROJECTION && resultCode == Activity.RESULT_OK && data != null) {
            ScreenShotTool.getInstance().onPermissionGrantedFromFragment(data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A fragment removed by setup() or stop() is not reported; only one destroyed with its activity is.
        if (!isRemoving()) {
            ScreenShotTool.getInstance().onFragmentDestroy();
        }
    }
}
