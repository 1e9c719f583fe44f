/*
 * Shows an Android Camera preview on a SurfaceView and passes each preview frame's bytes to an
 * ImageCapture. The constructor applies capture settings from the video stream parameters: the
 * smallest supported preview size that reaches the requested width and height, the frame-rate
 * range with the lowest minimum, and exposure compensation. Once the surface exists,
 * surfaceCreated attaches the display, installs the buffered preview callback, queues frame
 * buffers and starts the preview. surfaceChanged runs the same sequence again, and
 * surfaceDestroyed removes the callback and drops the references.
 */
package com.evberen.cruze.utility;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
    public static final String TAG = "Camera";

    Camera mCamera;
    SurfaceHolder mHolder;
    Camera.Size mPreviewSize;
    Camera.Size mPictureSize;
    Preferences.GatewayVideoStreamParams mVidParams;
    ImageCapture mImageCapture;

    /**
     * Passed to addCameraBuffers each time the preview starts.
     */
    final int MAX_BUFFERS = 2;

    public CameraPreview(Context context, Camera camera, ImageCapture imageCapture, Preferences.GatewayVideoStreamParams vidParams)
    {
        super(context);
        mCamera = camera;
        mVidParams = vidParams;
        // Needs mCamera and mVidParams already assigned; it sets mPreviewSize, which
        // addCameraBuffers later uses to size buffers.
        setCaptureParams();

        mImageCapture = imageCapture;

        mHolder = getHolder();
        mHolder.addCallback(this);

        // Needed for camera previews on older Android versions; newer ones ignore it.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);


    }

    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback()
    {
        @Override
        public void onPreviewFrame(byte[] imageData, Camera previewCamera)
        {
            // Frames arrive in the buffers queued by addCameraBuffers; once surfaceDestroyed
            // clears mImageCapture they are dropped.
            if (mImageCapture != null)
                mImageCapture.onPreviewFrameCreated(imageData);

        }
    };


    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        if (mCamera != null)
        {
            try
            {
                // The display must be set before startPreview, and the callback and buffers are
                // installed first so that early frames have buffers to fill.
                mCamera.setPreviewDisplay(holder);
                mCamera.setPreviewCallbackWithBuffer(previewCallback);
                addCameraBuffers(MAX_BUFFERS);

                mCamera.startPreview();
                mImageCapture.surfaceCreated();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void addCameraBuffers(final int num)
    {

        // One frame is width × height × bits per pixel / 8. For example, 640×480 at 12 bits is
        // 460800 bytes. mPreviewSize is the camera's current size when no supported size is large enough.
        int bufSize = (mPreviewSize.width * mPreviewSize.height *
                ImageFormat.getBitsPerPixel(mCamera.getParameters().getPreviewFormat()) / 8);
        for (int i = 0; i <= num; i++)
        {
            byte[] camBuffer = new byte[bufSize];
            mCamera.addCallbackBuffer(camBuffer);

        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Clearing mCamera makes later startPreview and surfaceChanged calls do nothing.
        if (mCamera != null)
            mCamera.setPreviewCallbackWithBuffer(null);
        mHolder = null;
        mCamera = null;
        mImageCapture = null;
    }

    /**
     * Restarts the preview with the callback and new buffers, without setting the display again.
     */
    public void startPreview()
    {
        if (mCamera != null)
        {
            mCamera.setPreviewCallbackWithBuffer(previewCallback);
            addCameraBuffers(MAX_BUFFERS);
            mCamera.startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.

        // check if preview is on, if not return
        if (mCamera != null && mHolder.getSurface() != null)
        {

            try
            {
                // Stopping can fail when no preview is running; that error is ignored so the
                // restart below still happens.
                mCamera.stopPreview();
                mCamera.setPreviewCallbackWithBuffer(null);
            } catch (Exception ex)
            {

            }

            // start preview with new settings
            try
            {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.setPreviewCallbackWithBuffer(previewCallback);
                addCameraBuffers(MAX_BUFFERS);
                mCamera.startPreview();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void setCaptureParams()
    {
        if (mCamera != null)
        {
            Camera.Parameters params = mCamera.getParameters();

            // check preview sizes

            mPreviewSize = getCompatableSize(params.getSupportedPreviewSizes());

            if (mPreviewSize != null)
                params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            else
                mPreviewSize = params.getPreviewSize();

            // pick the fps range with the lowest minimum
            List<int[]> ranges = params.getSupportedPreviewFpsRange();
            // Assumes at least one range is reported; because of >=, ties go to the later range,
            // e.g. minimums 15, 10, 10 pick the third.
            int[] tranges = ranges.get(0);
            for (int[] trange : ranges)
            {
                if (tranges[0] >= trange[0])
                {
                    tranges = trange;
                }
            }
            if (tranges != null)
                params.setPreviewFpsRange(tranges[0], tranges[1]);

            // adjust brightness
            params.setExposureCompensation(mVidParams.brightness);
            // Leaves auto exposure unlocked on cameras that support locking it.
            if (params.isAutoExposureLockSupported())
                params.setAutoExposureLock(false);

            // write back parameters
            mCamera.setParameters(params);
        }
    }

    /**
     * Picks the supported size with the smallest area whose width and height both reach the
     * request, or null if none does; e.g. 640×480 from 320×240, 800×600 and 1280×720 gives
     * 800×600.
     */
    public Camera.Size getCompatableSize(List<Camera.Size> sizes)
    {
        Camera.Size ret = null;
        if (sizes != null && sizes.size() > 0)
        {
            for (Camera.Size ts : sizes)
            {
                if (ts.height >= mVidParams.resolutionHeight && ts.width >= mVidParams.resolutionWidth)
                {
                    if (ret == null)
                        ret = ts;
                    else if (ts.height * ts.width < ret.height * ret.width)
                        ret = ts;
                }
            }
        }

        return ret;
    }

    /**
     * Returns the size with the smallest height, the first one on ties, or null for a null or
     * empty list.
     */
    public Camera.Size smallestSize(List<Camera.Size> sizes)
    {
        Camera.Size ret = null;
        if (sizes != null && sizes.size() > 0)
        {
            for (Camera.Size ts : sizes)
            {
                if (ret == null)
                    ret = ts;
                else if (ts.height < ret.height)
                    ret = ts;
            }
        }

        return ret;
    }

    public Camera.Size getPreviewSize()
    {
        // The size applied in setCaptureParams, or the camera's own preview size when no supported
        // size was large enough.
        return mPreviewSize;
    }
}
