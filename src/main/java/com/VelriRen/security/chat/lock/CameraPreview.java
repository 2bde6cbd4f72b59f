/*
 * Binds a camera's preview to this SurfaceView's holder. The holder callbacks start the preview
 * when the surface appears and restart it whenever the surface changes size or format.
 */
package com.VelriRen.security.chat.lock;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera's preview. With a null camera (no front camera) it shows nothing. The owner
 * releases the camera, so nothing is done when the surface goes away.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";
    private Camera mCamera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        // Registers for the surface lifecycle; no preview is tried until surfaceCreated fires.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera == null)
            return;
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "Preview failed: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // getSurface() is null while the holder has no surface, so there is nothing to draw on
        // yet.
        if (mCamera == null || holder.getSurface() == null)
            return;
        // The preview has to be stopped before the display can be set again; an exception here
        // only means there was nothing to stop.
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            // not started yet
        }
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "Preview restart failed: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
