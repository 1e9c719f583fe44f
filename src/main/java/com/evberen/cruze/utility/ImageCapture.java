package com.evberen.cruze.utility;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.SystemClock;
import android.widget.FrameLayout;

import com.evberen.cruze.interfaces.DeviceController;

import java.io.ByteArrayOutputStream;

/**
 * Streams the front camera: each preview frame is cut to the stream size, encoded as JPEG and
 * sent to the network, at most at the stream's frame rate. start() opens the camera and puts its
 * preview into the frame; stop() takes it down again.
 */
public class ImageCapture {

    private static final int JPEG_QUALITY = 60;

    private final Activity host;
    private final DeviceController controller;
    private final FrameLayout frame;
    private Camera camera;
    private CameraPreview preview;
    private Preferences.GatewayVideoStreamParams vidParams;
    private long lastFrameTime;

    public ImageCapture(Activity host, DeviceController controller, FrameLayout frame) {
        this.host = host;
        this.controller = controller;
        this.frame = frame;
    }

    /**
     * The id of the front camera, or 0 (the first camera) when there is none.
     */
    public static int findFrontFacingCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                return i;
        }
        return 0;
    }

    public void start() {
        if (camera != null || frame == null)
            return;
        try {
            camera = Camera.open(findFrontFacingCamera());
        } catch (RuntimeException e) {
            // No camera, or another app holds it.
            e.printStackTrace();
            camera = null;
            return;
        }
        vidParams = Preferences.getPreferencesInstance(host).getGatewayVideoStreamParams();
        preview = new CameraPreview(host, camera, this, vidParams);
        frame.addView(preview);
    }

    public void stop() {
        if (camera == null)
            return;
        camera.setPreviewCallbackWithBuffer(null);
        camera.stopPreview();
        frame.removeView(preview);
        camera.release();
        camera = null;
        preview = null;
    }

    public void surfaceCreated() {
        lastFrameTime = 0;
    }

    public void onPreviewFrameCreated(byte[] nv21Frame) {
        Camera cam = camera;
        if (cam == null || preview == null || preview.getPreviewSize() == null)
            return;
        // fps is stored scaled by 1000, as the camera's fps ranges are.
        long now = SystemClock.elapsedRealtime();
        if (vidParams.fps <= 0 || now - lastFrameTime >= 1000L * 1000 / vidParams.fps) {
            lastFrameTime = now;
            Camera.Size size = preview.getPreviewSize();
            int width = Math.min(vidParams.resolutionWidth, size.width);
            int height = Math.min(vidParams.resolutionHeight, size.height);
            int left = (size.width - width) / 2;
            int top = (size.height - height) / 2;
            YuvImage image = new YuvImage(nv21Frame, ImageFormat.NV21, size.width, size.height, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (image.compressToJpeg(new Rect(left, top, left + width, top + height), JPEG_QUALITY, out)) {
                controller.sendLiveFeedBytesToNetwork(out.toByteArray(), true,
                        host.getResources().getConfiguration().orientation);
            }
        }
        // Frames arrive only in queued buffers, so this one goes back to the camera.
        cam.addCallbackBuffer(nv21Frame);
    }
}
