/*
 * Base for camera views. It holds the listener that receives camera errors and finished pictures,
 * and it declares the operations a concrete view must supply to start, stop, shoot and swap
 * cameras.
 */
package com.dravodex.adianteapps.lib.core.view.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RelativeLayout;

abstract public class CameraBaseView extends RelativeLayout
{
    protected CameraLayoutBaseListener listener = null;

    /**
     * A null listener is rejected here, so subclasses can call listener without null checks.
     */
    public CameraBaseView(Context context, CameraLayoutBaseListener _listener)
    {
        super(context);

        // Save the listener
        //--------------------
        if(_listener == null)
        {
        	throw new RuntimeException("CameraLayoutBaseListener must NOT be null");
        }
        listener = _listener;
    }
    
    abstract public void startCamera(int _cameraFacing);
    abstract public void stopCamera();
    abstract public void takePicture(boolean preserveAspectRatio);
    abstract public void swapCamera();
    abstract public int getSelectedCamera();
    abstract public boolean canSwapCamera();
    
    // To be implemented for listener
    //---------------------------------
    public interface CameraLayoutBaseListener
    {
        public void onCameraError(Throwable t);
        public void onTakePictureError(Throwable t);
        public void onPictureTaken(Bitmap picture);
    }
}
