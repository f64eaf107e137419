/*
 * Runs a camera through the legacy android.hardware.Camera API: it opens a front or back camera,
 * shows its preview over the whole view, and hands captured pictures to the listener as bitmaps.
 * startCamera opens the camera and picks the picture size, then adds a CameraPreview. The
 * preview's measure pass picks a preview size from that picture size, and its surface callbacks
 * bind the display, set the rotation and start the preview. That rotation is stored in
 * cameraRotationDegrees and reused by takePicture, which decodes the JPEG, rotates it, mirrors it
 * for the front camera and can crop it to the view's shape. startCamera only restarts the preview
 * of a camera that is already open, so stopCamera must run before another camera can be opened;
 * swapCamera does both, in that order.
 */
package com.dravodex.adianteapps.lib.core.view.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.dravodex.adianteapps.lib.core.helper.Configuration;

import java.io.IOException;
import java.util.List;

public class CameraView extends CameraBaseView
{
    /**
     * These hold the camera ids of the first front-facing and first back-facing cameras found by
     * detectCameras. A value of -1 means the device has no camera with that facing.
     */
    private int cameraFacingFront = -1;
    private int cameraFacingBack = -1;
    /**
     * Holds the id of the camera that was opened, not a facing constant. It is -1 until
     * startCamera first runs, and stopCamera leaves it set so swapCamera can tell which facing to
     * switch to.
     */
    private int selectedCamera = -1; 
    /**
     * The largest difference between the view's and the picture's aspect ratios that
     * adaptPictureAspectRatio still treats as equal, returning the picture uncropped.
     */
    private static final float MAX_ASPECT_RATIO_DELTA = 0.01f;

    // Camera standard view
    //-------------------------
    int cameraDesiredWidth = 0;
    int cameraDesiredHeight = 0;
    Camera camera = null;        
    /**
     * Set by determineBestPictureSize. CameraPreview.onMeasure reads it so that the preview takes
     * the same shape as the picture.
     */
    Camera.Size currentPictureSize = null; 
    CameraPreview cameraPreview = null;   
    /**
     * Set by the CameraPreview constructor from the current configuration. onLayout uses it to
     * swap the preview size's width and height.
     */
    boolean isPortrait = false;
    /**
     * True from a successful startCamera until stopCamera. While it is set, startCamera only
     * restarts the preview.
     */
    boolean cameraIsReady = false;
    /**
     * The display rotation computed in setCameraDisplayOrientation. takePicture rotates captured
     * pictures by the same amount, so they come out the way the preview showed them.
     */
    int cameraRotationDegrees = 0;   

    /**
     * Both sizes must be positive or a RuntimeException is thrown. Camera ids are detected here,
     * but no camera is opened until startCamera.
     */
    public CameraView(Context context, int _cameraDesiredWidth, int _cameraDesiredHeight, CameraLayoutBaseListener _listener)
    {
        super(context, _listener);

        // Set layout params
        //--------------------
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
       
        // Validate and store the desired size
        //--------------------------------------------------------------------------
        if(_cameraDesiredWidth > 0 && _cameraDesiredHeight > 0)
        {
            cameraDesiredWidth = _cameraDesiredWidth;
            cameraDesiredHeight = _cameraDesiredHeight;
        }
        else
        {
        	throw new RuntimeException("_cameraDesiredWidth, _cameraDesiredHeight must be > 0");
        }
        
        // Detect available cameras
        //---------------------------
        detectCameras();
        
        // Build UI
        //-----------------
        buildUi();
    }
    
    /**
     * Runs at the end of the constructor, after detectCameras, so an override can already use the
     * detected camera ids.
     */
    public void buildUi()
    {
    	// Subclasses may add extra views like top action bar, etc...
    }
    
    /**
     * Needs an open camera. The chosen size is stored in currentPictureSize as well as applied to
     * the camera, because the preview's measure pass reads that field later.
     */
    protected void determineBestPictureSize()
    {
        Camera.Parameters params = camera.getParameters();

        // Determine the best picture size 
        currentPictureSize = determineBestImageSize(params.getSupportedPictureSizes(), cameraDesiredWidth, cameraDesiredHeight);
        params.setPictureSize(currentPictureSize.width, currentPictureSize.height);
        
        camera.setParameters(params);
    }
    
    // Selects the smallest size that is at least targetWidth x targetHeight.
    // If there is none, the biggest size found is returned.
    protected Camera.Size determineBestImageSize(List<Camera.Size> sizes, int targetWidth, int targetHeight)
    {
        // A later size replaces bestSize only when it is no larger in both dimensions. For a
        // 1280x720 target with sizes 1920x1080, 1280x960 and 1600x1200: 1920x1080 is taken first,
        // 1280x960 replaces it, and 1600x1200 is skipped, so the result is 1280x960. An empty list
        // returns null.
        Camera.Size bestSize = null;
        Camera.Size biggestSize = null;
        
        for(Camera.Size currentSize : sizes)
        {
            // We want an image with a size bigger or equal than the target size
            //------------------------------------------------------------------------------------------------
            if(currentSize.width >= targetWidth && currentSize.height >= targetHeight)
            {
                // If it's the first valid size we find, we use it
                //-----------------------------------------------------
                if(bestSize == null)
                {
                    bestSize = currentSize;
                }
                else if(currentSize.width <= bestSize.width  && currentSize.height <= bestSize.height)
                {
                    // Current best found size we always chose the smallest we can!
                    //----------------------------------------------------------------
                    bestSize = currentSize;
                }
            }

            // Keep in case there could be no sizes bigger or equal
            //-----------------------------------------------------------
            if(bestSize == null)
            {
                // biggestSize is only tracked until a large-enough size turns up, since after that
                // it can no longer be returned. Like bestSize, it only moves to a size that is at
                // least as big in both dimensions.
                if(biggestSize == null)
                {
                    biggestSize = currentSize;
                }
                else if(currentSize.width >= biggestSize.width  && currentSize.height >= biggestSize.height)
                {
                    biggestSize = currentSize;
                }
            }            
        }

        // If not found, just use the biggest
        //--------------------------------------
        if(bestSize == null)
        {
            bestSize = biggestSize;
        }

        return bestSize;
    }
    
    public void detectCameras()
    {
        // The -1 checks keep the lowest id of each facing, so later cameras with the same facing
        // never replace it.
        int _cameraCount = Camera.getNumberOfCameras();

        for (int cameraId = 0; cameraId < _cameraCount; cameraId++)
        {
        	Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        	Camera.getCameraInfo( cameraId, cameraInfo );
            if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && cameraFacingFront == -1)
            {
                cameraFacingFront = cameraId;
            }
            else if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && cameraFacingBack == -1)
            {
                cameraFacingBack = cameraId;
            }
        }
    }
    
    /**
     * Maps a facing constant to a camera id, falling back to the other facing when the wanted one
     * is missing. For example, asking for FRONT on a device whose only camera is back camera 0
     * returns 0. Any other argument, or a device with no cameras, gives -1.
     */
    public int selectCamera(int _selectedCamera)
    {
    	int result = -1;
    	
    	if(_selectedCamera == Camera.CameraInfo.CAMERA_FACING_BACK)
    	{
    		result = cameraFacingBack != -1 ? cameraFacingBack : (cameraFacingFront != -1 ? cameraFacingFront : -1);
    	}
    	else if(_selectedCamera == Camera.CameraInfo.CAMERA_FACING_FRONT)
    	{
    		result = cameraFacingFront != -1 ? cameraFacingFront : (cameraFacingBack != -1 ? cameraFacingBack : -1);
    	}
    	
    	return result;
    }

    /**
     * If a camera is already open and ready, the argument is ignored and only the preview is
     * restarted. Otherwise a valid facing opens a camera, and any failure goes to
     * listener.onCameraError instead of being thrown.
     */
    @Override
    public void startCamera(int _cameraFacing)
    {
        if(camera != null && cameraIsReady)
        {
            camera.startPreview();
        }
        else if(_cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT || _cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK)
        {
            try
            {
                // Select the desired camera
                //---------------------------
                selectedCamera = selectCamera(_cameraFacing);
                
                // Open the camera
                //------------------
                camera = Camera.open(selectedCamera);
                
                // A null camera is reported to the listener, not thrown, and cameraIsReady stays
                // false.
                if(camera == null)
                {
                	Log.e("AdianteApps", "Device has NO camera");
                    listener.onCameraError(new Exception("Device has NO camera"));    
                }
                else
                {
                    // Set camera auto focus
                    //-----------------------
                    try
                    {
                        // Autofocus is optional: a failure here is only logged, so a camera
                        // without FOCUS_MODE_AUTO still starts.
                        Camera.Parameters params = camera.getParameters();

                        if(params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
                        {
                            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                            camera.setParameters(params);
                        }
                    }
                    catch(Throwable e)
                    {
                        Log.e("AdianteApps", "Could NOT setFocusMode FOCUS_MODE_AUTO");
                    }

                    // Determine the best image size for the camera
                    //-----------------------------------------------
                    determineBestPictureSize();
                    
                    // Create the preview view
                    cameraPreview = new CameraPreview(getContext());
                    // setCamera reads the supported preview sizes and asks for a layout. The
                    // preview itself only starts once the surface exists, in surfaceChanged.
                    cameraPreview.setCamera(camera);

                    // Add the preview
                    addView(cameraPreview);
                                
                    // Camera is ready
                    //------------------
                    cameraIsReady = true;
                }
            }
            catch(Throwable e)
            {
                Log.e("AdianteApps", "Error starting the camera", e);
                listener.onCameraError(e);
            }
        }
        else
        {
        	Log.e("AdianteApps", "Not valid selected camera");
            listener.onCameraError(new Exception("Device has NO camera"));
        }
    }

    /**
     * Adds two black layers, each twice the vertical crop in height. The top one ends at the
     * view's top edge and the bottom one starts at its bottom edge, so together they cover the
     * SurfaceView where it spills past the view. For example, a crop of 180 gives 360-pixel layers
     * with -360 margins. They are added after the preview, so they draw above it, and stopCamera's
     * removeAllViews removes them too.
     */
    protected void patchSurfaceViewExcess(int horizontalCroppedSize, int verticalCroppedSize)
    {
        // The SurfaceView excess will be covered with a black view
        //---------------------------------------------------------

        // Top part
        //----------
        int verticalScreeningLayerHeight = verticalCroppedSize*2;
        FrameLayout topScreeningLayer = new FrameLayout(getContext());
        LayoutParams topScreeningLayerParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, verticalScreeningLayerHeight);
        topScreeningLayerParams.setMargins(0, -verticalScreeningLayerHeight, 0, 0);
        topScreeningLayer.setLayoutParams(topScreeningLayerParams);
        topScreeningLayer.setBackgroundColor(Color.BLACK);
        addView(topScreeningLayer);

        // Bottom part
        //-------------
        FrameLayout bottomScreeningLayer = new FrameLayout(getContext());
        LayoutParams bottomScreeningLayerParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, verticalScreeningLayerHeight);
        bottomScreeningLayerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomScreeningLayerParams.setMargins(0, 0, 0, -verticalScreeningLayerHeight);
        bottomScreeningLayer.setLayoutParams(bottomScreeningLayerParams);
        bottomScreeningLayer.setBackgroundColor(Color.BLACK);
        addView(bottomScreeningLayer);
    }
    
    /**
     * The views are removed before the camera is released. The fields are reset even if releasing
     * fails, so a later startCamera opens a camera afresh instead of only restarting the preview.
     */
    @Override
    public void stopCamera()
    {
    	// Detach all the views from the hierarchy
        removeAllViews();
        
        if(camera != null)
        {
        	try
        	{
	        	// Stop the preview and destroy the camera
	        	camera.stopPreview();
	            camera.release();
        	}
        	catch(Throwable e)
        	{
        		Log.e("AdianteApps", "Error releasing camera", e);
        	}
        }

        // Reset class parameters
        //-----------------------
        cameraPreview = null;
        camera = null;
        cameraIsReady = false;
    }

    @Override
    public void takePicture(boolean _preserveAspectRatio)
    {
        // Does nothing when no camera is open. Autofocus is started without waiting for its
        // result, and the shot is taken 1500 ms later through postDelayed on the view's thread.
        // Every outcome, failures included, reaches the listener through its callbacks.
        if(camera != null)
        {
            // Launch auto focus
            //----------------------
            try
            {
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera _camera)
                    {
                        Log.d("AdianteApps", "onAutoFocus: "+success);
                    }
                });
            }
            catch(Throwable e)
            {
                Log.e("AdianteApps", "Could NOT launch autoFocus");
            }

            // Give the autofocus some time before taking the picture
            //------------------------------------------------------------------
            postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // The camera may have been stopped, or be busy with another shot, by now
                    try
                    {
                        // Only the third callback, which receives the JPEG data, is given; the
                        // shutter and raw callbacks are null. The runnable reads the camera field
                        // when it runs, not when it was posted.
                        camera.takePicture(null, null, new Camera.PictureCallback()
                        {
                            @Override
                            public void onPictureTaken(byte[] data, Camera camera)
                            {
                                if(data == null)
                                {
                                    listener.onTakePictureError(new Exception("Camera returned NULL data"));
                                }
                                else
                                {
                                    // Decode picture
                                    //-----------------
                                    Bitmap decodedPicture = safelyDecodeByteArray(data);

                                    if(decodedPicture == null)
                                    {
                                        listener.onTakePictureError(new Exception("Could NOT decode picture. OutOfMemoryError"));
                                    }
                                    else
                                    {
                                        try
                                        {
                                            // Fix orientation of captured bitmap
                                            //---------------------------------------
                                            Matrix mat = new Matrix();
                                            // Rotating by the preview's display rotation makes the
                                            // picture match the screen. For example, 90 degrees
                                            // turns a 1920x1080 capture into 1080x1920.
                                            mat.postRotate(cameraRotationDegrees);

                                            // Front-facing camera is mirrored, so invert width
                                            //--------------------------------------------------
                                            if(selectedCamera == cameraFacingFront)
                                            {
                                                // preScale applies the horizontal flip before the
                                                // rotation, so the picture is mirrored in its
                                                // capture orientation.
                                                mat.preScale(-1.0f, 1.0f);
                                            }

                                            // With filter set to true the transform is smoothed.
                                            // The result may be the same object as the source,
                                            // which is why the identity check comes before
                                            // recycle.
                                            Bitmap orientedPicture = Bitmap.createBitmap(decodedPicture, 0, 0, decodedPicture.getWidth(), decodedPicture.getHeight(), mat, true);

                                            // free old picture memory, unless it is the one kept
                                            if(orientedPicture != decodedPicture) decodedPicture.recycle();

                                            decodedPicture = orientedPicture;

                                            // Should we adapt the picture aspect ratio
                                            // to match the one for the preview?
                                            //-------------------------------------------
                                            if(_preserveAspectRatio)
                                            {
                                                // Crops to the view's current width and height, so
                                                // the view still needs its laid-out size when the
                                                // picture arrives.
                                                Bitmap croppedPicture = adaptPictureAspectRatio(decodedPicture);

                                                // free old picture memory, unless it is the one kept
                                                if(croppedPicture != decodedPicture) decodedPicture.recycle();

                                                // new decode picture and launch the event
                                                decodedPicture = croppedPicture;
                                            }
                                        }
                                        catch(Throwable e)
                                        {
                                            // Any failure while rotating or cropping is reported
                                            // through onTakePictureError, and the return keeps
                                            // onPictureTaken from being called for this shot.
                                            Log.e("AdianteApps", "Error manipulating picture", e);

                                            listener.onTakePictureError(e);
                                            return;
                                        }

                                        // Send event
                                        //-------------
                                        listener.onPictureTaken(decodedPicture);
                                    }
                                }
                            }
                        });
                    }
                    catch(Throwable e)
                    {
                        // Errors thrown by the takePicture call itself come here; in that case
                        // none of the picture callbacks above will run.
                        Log.e("AdianteApps", "Could NOT take picture", e);

                        listener.onTakePictureError(e);
                    }
                }
            }, 1500);
        }
    }
    
    @Override
    public void swapCamera()
    {
        // Make sure we can swap the camera
        //-----------------------------------
        if(canSwapCamera())
        {
            // Stop the current one
            //-----------------------
            stopCamera();

            // Swap selected camera
            //-----------------------
            if(selectedCamera == cameraFacingFront)
            {
                selectedCamera = cameraFacingBack;
            }
            else
            {
                selectedCamera = cameraFacingFront;
            }

            // Start the camera
            //-------------------
            startCamera(selectedCamera == cameraFacingFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
        }
    }
    
    @Override
    public int getSelectedCamera()
    {
    	return selectedCamera;
    }

    @Override
    public boolean canSwapCamera()
    {
        // Both a front and a back camera are needed
        return cameraFacingFront != -1 && cameraFacingBack != -1;
    }
    
    /**
     * Class used internally for the camera preview rendering
     */
    class CameraPreview extends ViewGroup implements SurfaceHolder.Callback
    {
    	/**
    	 * The scale modes for onLayout. CENTER_FIT keeps the whole preview inside the view and may
    	 * leave bars; CENTER_FILL, the default below, covers the whole view and lets the
    	 * SurfaceView spill past its edges.
    	 */
    	public static final int SCALE_TYPE_CENTER_FIT = 1;
        public static final int SCALE_TYPE_CENTER_FILL = 2;

        int scaleType = SCALE_TYPE_CENTER_FILL;
        /**
         * Half of the spill, in pixels, along each axis. onLayout writes these in CENTER_FILL
         * mode, and only the axis that spills is updated on a given pass.
         */
        public int verticalCroppedSize = 0;
        public int horizontalCroppedSize = 0;

        /**
         * setCamera fills mSupportedPreviewSizes and sets mCamera; onMeasure sets mPreviewSize.
         */
        SurfaceView mSurfaceView;
        SurfaceHolder mHolder;
        List<Camera.Size> mSupportedPreviewSizes;
        Camera mCamera;
        Camera.Size mPreviewSize;

        /**
         * Does not touch the camera. Its only effect on the outer view is setting isPortrait when
         * the configuration is portrait.
         */
        CameraPreview(Context context)
        {
            super(context);
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            mSurfaceView = new SurfaceView(context);
            addView(mSurfaceView);

            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            mHolder = mSurfaceView.getHolder();
            mHolder.addCallback(this);
        	
            // deprecated setting, but required on Android versions prior to 3.0
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            {
	            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); 
            }
            
            // If the device is in portrait
        	//-----------------------------
        	if(getContext().getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT)
        	{
        		isPortrait = true;
        	}
        }
        
        /**
         * A null camera is stored, but nothing is read from it. Otherwise requestLayout triggers a
         * new measure pass, so onMeasure can pick mPreviewSize from the sizes just read.
         */
        public void setCamera(Camera camera)
        {
            mCamera = camera;
            if(mCamera != null)
            {
                mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
                requestLayout();
            }
        }

        // Call this when you want to switch cameras.
        public void switchCamera(Camera camera)
        {
            // set the camera to the preview
            setCamera(camera);
            try
            {
                camera.setPreviewDisplay(mHolder);
                setCameraDisplayOrientation(camera);
            }
            catch (IOException exception)
            {
                Log.e("AdianteApps", "IOException caused by setPreviewDisplay()", exception);
            }

            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            requestLayout();

            camera.setParameters(parameters);
        }
        
        /**
         * Takes the size its parent allows, then picks mPreviewSize. When a picture size is known,
         * the preview follows its shape: a 1280x960 picture leads to a 4:3 preview size whose
         * height is nearest 960.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // We purposely disregard child measurements because act as a
            // wrapper to a SurfaceView that centers the camera preview instead
            // of stretching it.
            int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
            setMeasuredDimension(width, height);

            // Skipped until setCamera has supplied sizes, so mPreviewSize stays null on any
            // measure pass before the camera is attached.
            if(mSupportedPreviewSizes != null)
            {
                if(currentPictureSize != null)
                {
                    mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, currentPictureSize.width, currentPictureSize.height);
                }
                else
                {
                    mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, width, height);
                }
            }
        }
        
        /**
         * Lays out only the SurfaceView child, and only when the bounds have changed. Comparing
         * width*previewHeight with height*previewWidth compares the two aspect ratios without
         * dividing.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
            final int count = getChildCount();

            if(changed && count > 0)
            {
                final View child = getChildAt(0);

                final int width = r - l;
                final int height = b - t;

                int previewWidth = width;
                int previewHeight = height;
                // Without a preview size the view's own size is used, so the preview just matches
                // the view.
                if(mPreviewSize != null)
                {
                    if(!isPortrait)
                    {
                        previewWidth = mPreviewSize.width;
                        previewHeight = mPreviewSize.height;
                    }
                    else
                    {
                        // Flip width/height to be in portrait orientation
                        //-------------------------------------------------
                        previewWidth = mPreviewSize.height;
                        previewHeight = mPreviewSize.width;
                    }
                }

                int childWidth;
                int childHeight;
    			int childLeft;
    			int childTop;
    			int childRight;
    			int childBottom;
                // For example, a 1920x1080 view with a 1280x960 preview gives 1920*960 >
                // 1080*1280, so the child is 1440x1080, centred with 240 pixels free on each side.
                if(scaleType == SCALE_TYPE_CENTER_FIT)
                {
                    // PREVIEW SURFACE VIEW MUST BE FULLY VISIBLE
    				// 1) Preview is FULLY inside the original view
    				// 2) There CAN and probably are free spaces left
    				//----------------------------------------------
                    if (width * previewHeight > height * previewWidth)
                    {
                        // [LANDSCAPE MODE]
                        // We need to calculate free space left on left and right size
                        //-------------------------------------------------------------
                        childWidth = previewWidth * height / previewHeight;
                        childHeight = height;
                        childLeft = (width - childWidth) / 2;
                        childTop = 0;
                        childRight = (width + childWidth) / 2;
                        childBottom = height;
                    }
                    else
                    {
                        // [PORTRAIT MODE]
                        // We need to calculate free space left on top and bottom size
                        //-------------------------------------------------------------
                        childWidth = width;
                        childHeight = previewHeight * width / previewWidth;
                        childLeft = 0;
                        childTop = (height - childHeight) / 2;
                        childRight = width;
                        childBottom = (height + childHeight) / 2;
                    }

                    child.layout(childLeft, childTop, childRight, childBottom);
                }
                else
                {
                    // PREVIEW SURFACE VIEW MUST **NO** BE FULLY VISIBLE
    				// 1) Preview must FULLY FILL the original view
    				// 2) The preview will be probably bigger than the original view overriding x or y
    				//----------------------------------------------------------------------------
                    if (width * previewHeight > height * previewWidth)
                    {
                        // [LANDSCAPE MODE]
                        // We need to calculate IN WIDTH
                        //-------------------------------
                        childWidth = width;
                        childHeight = width * previewHeight / previewWidth;
                        
                        // For example, a 1920x1080 view with a 1440x1080 preview gives childHeight
                        // 1920*1080/1440 = 1440, a vertical crop of (1440-1080)/2 = 180, and a
                        // child spanning -180 to 1260.
                        verticalCroppedSize = (childHeight-height)/2;
                        childTop = -verticalCroppedSize;
                        childBottom = verticalCroppedSize + height;
    					
                        childLeft = 0;
                        childRight = width;
                    }
                    else
                    {
                        // [PORTRAIT MODE]
                        // We need to calculate IN HEIGHT
                        //--------------------------------
                        childHeight = height;
                        // For example, a 1080x1920 portrait view with a 1280x960 preview (flipped
                        // to 960x1280) gives childWidth 1920*960/1280 = 1440,
                        // horizontalCroppedSize 180, and a child spanning -180 to 1260.
                        childWidth = height * previewWidth / previewHeight;
    					
                        horizontalCroppedSize = (childWidth-width)/2;
                    	childLeft = -horizontalCroppedSize;
    					childRight = horizontalCroppedSize + width;
                    	
                        childTop = 0;
                        childBottom = height;
                    }
                    
                    child.layout(childLeft, childTop, childRight, childBottom);
                    
                    // Cover the parts of the preview outside the view
                    //-------------------------------------------------------
                    CameraView.this.patchSurfaceViewExcess(horizontalCroppedSize, verticalCroppedSize);
                }
            }
        }
        
        /**
         * Binds the new surface to the camera and sets the display rotation, which also stores
         * cameraRotationDegrees for takePicture. The preview itself starts in surfaceChanged.
         */
        public void surfaceCreated(SurfaceHolder holder)
        {
            // The Surface has been created, tell the camera where to draw.
            try
            {
                if(mCamera != null)
                {
                    mCamera.setPreviewDisplay(holder);
                    setCameraDisplayOrientation(camera);
                }
            }
            catch(IOException exception)
            {
                Log.e("AdianteApps", "IOException caused by setPreviewDisplay()", exception);
            }
        }
        
        /**
         * The preview is stopped before the surface goes away; surfaceChanged starts it again once
         * a surface is back.
         */
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            // Surface will be destroyed when we return, so stop the preview.
            if(mCamera != null)
            {
                mCamera.stopPreview();
            }
        }

        /**
         * The first pass keeps only sizes within 0.1 of the target ratio and picks the one with
         * the nearest height; because of the strict <, a tie keeps the earlier size. For a
         * 1280x960 target (1.333): 1920x1080 (1.778) is skipped, 1280x960 differs by 0, and
         * 640x480 by 480, so 1280x960 wins. If no ratio matches, the second pass uses height
         * alone. A null or empty list gives null.
         */
        private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h)
        {
            final double ASPECT_TOLERANCE = 0.1;
            double targetRatio = (double) w / h;
            if(sizes == null)
                return null;

            Camera.Size optimalSize = null;
            double minDiff = Double.MAX_VALUE;

            int targetHeight = h;

            // Try to find an size match aspect ratio and size
            for(Camera.Size size : sizes)
            {
                double ratio = (double) size.width / size.height;
                if(Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                    continue;
                if(Math.abs(size.height - targetHeight) < minDiff)
                {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }

            // Cannot find the one match the aspect ratio, ignore the requirement
            if(optimalSize == null)
            {
                minDiff = Double.MAX_VALUE;
                for(Camera.Size size : sizes)
                {
                    if(Math.abs(size.height - targetHeight) < minDiff)
                    {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }
            return optimalSize;
        }
        
        /**
         * Requires the view's context to be an Activity, because it reads the display rotation
         * from the Activity's window manager.
         */
        private void setCameraDisplayOrientation(Camera _camera)
        {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(selectedCamera, info);

            // Screen orientation
            int rotation = ((Activity)getContext()).getWindowManager().getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0: degrees = 0; break;
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }

            // Camera orientation
            int result;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
                // For example, a front camera with orientation 270 on an unrotated display gives
                // (270+0)%360 = 270, and then (360-270)%360 = 90.
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;  // compensate for the mirror of front camera
            }
            else
            {
                // back-facing
                result = (info.orientation - degrees + 360) % 360;
            }

            // Save for later use
            cameraRotationDegrees = result;
            _camera.setDisplayOrientation(cameraRotationDegrees);
        }

        /**
         * Applies the mPreviewSize picked in onMeasure and then starts the preview. Because this
         * runs after surfaceCreated and again on every change of size or format, the preview is
         * started again on each change.
         */
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
        {
            // Now that the size is known, set up the camera parameters and begin
            // the preview.
            Camera.Parameters parameters = mCamera.getParameters();

            parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            requestLayout();

            mCamera.setParameters(parameters);
            mCamera.startPreview();
        }        
    }
    
    // Try to stay within memory: retry decoding with a growing downsample
    //---------------------------------------------------------
    private Bitmap safelyDecodeByteArray(byte[] _data)
    {
        // Step 1 decodes at full size; steps 2, 3 and 4 set inSampleSize to that step. The loop
        // stops at the first bitmap decoded. An OutOfMemoryError or a null decode moves on to the
        // next step, so a null after step 4 means every attempt failed.
        int downSample = 1;
        Bitmap decoded = null;
        int downSampleMaxSteps = 4;

        // Decode the byte array
        //------------------------
        for(int currentStep=downSample; (currentStep <= downSampleMaxSteps) && decoded == null; currentStep++)
        {
            try
            {
                if(currentStep == 1)
                {
                    decoded = BitmapFactory.decodeByteArray(_data, 0, _data.length);
                }
                else
                {
                    Log.e("AdianteApps", String.format("CameraLayout: Retrying image decode with downSample=%d", currentStep));
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = currentStep;
                    decoded = BitmapFactory.decodeByteArray(_data, 0, _data.length, options);
                }
            }
            catch(OutOfMemoryError outOfMemoryException)
            {
                decoded = null;
            }
        }

        // If no result or OutOfMemory catch, it returns NULL
        if(decoded == null)
        {
            return null;
        }
        else
        {
            // Set the bitmap density to the screen one
            //-------------------------------------------------------
            decoded.setDensity(Configuration.getScreenDpi());
        }

        return decoded;
    }

    // Crop the picture bitmap to match the preview aspect ratio
    //--------------------------------------------------------------------------
    private Bitmap adaptPictureAspectRatio(Bitmap _source)
    {
        // Uses the view's current width and height, so the view must already have been laid out.
        float cameraViewAspectRatio = (float)getWidth()/getHeight();
        float pictureAspectRatio = (float)_source.getWidth()/_source.getHeight();
        float absoluteDelta = Math.abs(cameraViewAspectRatio-pictureAspectRatio);

        // Within the tolerance the same bitmap is returned, which the caller detects so that it
        // does not recycle it.
        if(absoluteDelta < MAX_ASPECT_RATIO_DELTA)
        {
            return _source;
        }
        else
        {
            int sourceWidth = _source.getWidth();
            int sourceHeight = _source.getHeight();

            int resultWidth = 0;
            int resultHeight = 0;
            int resultX = 0;
            int resultY = 0;

            // For example, a 1080x1920 view (0.5625) and a 1080x1440 picture (0.75) give a width
            // of (int)(1440*0.5625) = 810 at x = (1080-810)/2 = 135, keeping the centre 810x1440.
            if(pictureAspectRatio > cameraViewAspectRatio)
            {
                // we must cut width
                //-------------------------------------
                resultX = 0;
                resultY = 0;
                resultHeight = sourceHeight;
                resultWidth = (int)(resultHeight * cameraViewAspectRatio);
                resultX = (sourceWidth - resultWidth) / 2;
            }
            else
            {
                // we must cut height
                //----------------------
                resultX = 0;
                resultY = 0;
                resultWidth = sourceWidth;
                resultHeight = (int)(resultWidth / cameraViewAspectRatio);
                resultY = (sourceHeight - resultHeight) / 2;
            }

            return Bitmap.createBitmap(_source, resultX, resultY, resultWidth, resultHeight);
        }
    }
}
