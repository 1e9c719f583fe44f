/*
 * Single callback that receives a bitmap together with its Uri.
 */
package com.evberen.cruze.interfaces;

import android.graphics.Bitmap;
import android.net.Uri;

public interface CameraListener {
    void setImageBitmap(Bitmap bitmap, Uri uri);
}
