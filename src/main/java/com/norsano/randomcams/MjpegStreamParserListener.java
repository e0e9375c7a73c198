/*
 * Callbacks that MjpegStreamParser invokes from its worker thread: frames, progress percentages,
 * errors.
 */
package com.norsano.randomcams;

import android.graphics.Bitmap;

public interface MjpegStreamParserListener {
    public void onNextFrame(Bitmap bmp);
    public void onFrameProgress(int percent);
    public void onFrameError();
}
