package com.dravodex.adianteapps.lib.core.view.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dravodex.adianteapps.lib.core.helper.Configuration;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest implements CameraBaseView.CameraLayoutBaseListener {

	// Device stand-in that hands back a real JPEG, 120x80 unless a test says otherwise (Robolectric's gives empty data)
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		static int width, height;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			jpeg.onPictureTaken(out.toByteArray(), null);
		}
	}

	private Activity activity;
	private Throwable cameraError;
	private Throwable pictureError;
	private Bitmap picture;

	public void onCameraError(Throwable t) { cameraError = t; }
	public void onTakePictureError(Throwable t) { pictureError = t; }
	public void onPictureTaken(Bitmap p) { picture = p; }

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Configuration.setContext(activity.getApplicationContext());
		ShadowCamera.clearCameraInfo();
		JpegCamera.width = 120;
		JpegCamera.height = 80;
	}

	@After
	public void tearDown() {
		ShadowCamera.clearCameraInfo();
	}

	// A device whose front camera (id 0) is mounted at 270 degrees and back camera (id 1) at 90
	private CameraView startOnDevice(int facing) {
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
			info.orientation = id == 0 ? 270 : 90;
			ShadowCamera.addCameraInfo(id, info);
		}
		CameraView view = new CameraView(activity, 640, 480, this);
		activity.setContentView(view);
		view.startCamera(facing);
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	// What the system does once the preview surface exists
	private void createSurface(CameraView view) {
		SurfaceView surface = (SurfaceView) view.cameraPreview.getChildAt(0);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
	}

	private Bitmap takePicture(CameraView view) {
		view.takePicture(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		return picture;
	}

	@Test
	public void startSwapAndStop() {
		CameraView view = startOnDevice(Camera.CameraInfo.CAMERA_FACING_BACK);
		assertNull(cameraError);
		assertEquals(1, view.getSelectedCamera());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(view.getChildAt(0) instanceof CameraView.CameraPreview);
		assertEquals(640, view.currentPictureSize.width);

		assertTrue(view.canSwapCamera());
		Camera back = view.camera;
		view.swapCamera();
		assertTrue(shadowOf(back).isReleased());
		assertEquals(0, view.getSelectedCamera());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		view.swapCamera();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());

		Camera camera = view.camera;
		view.stopCamera();
		assertEquals(0, view.getChildCount());
		assertTrue(shadowOf(camera).isReleased());
		assertNull(view.camera);
	}

	@Test
	public void errorsReachTheListener() {
		CameraView view = new CameraView(activity, 640, 480, this);
		view.startCamera(5);
		assertEquals("Device has NO camera", cameraError.getMessage());
		assertEquals(0, view.getChildCount());
		assertFalse(view.canSwapCamera());

		// Robolectric's own camera gives empty picture data, which a device cannot decode
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		view = startOnDevice(Camera.CameraInfo.CAMERA_FACING_BACK);
		assertNull(takePicture(view));
		assertTrue(pictureError.getMessage().startsWith("Could NOT decode picture"));

		// The camera stopped while the shot waits for the focus: the shot fails to the listener
		pictureError = null;
		view.takePicture(true);
		view.stopCamera();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertNotNull(pictureError);
	}

	@Test
	@Config(shadows = JpegCamera.class)
	public void pictureIsCroppedRotatedAndMirrored() {
		CameraView view = startOnDevice(Camera.CameraInfo.CAMERA_FACING_BACK);
		createSurface(view);
		Bitmap back = takePicture(view);
		assertNull(pictureError);
		// Turned a quarter clockwise, then cropped to the portrait view's aspect ratio
		float viewRatio = (float) view.getWidth() / view.getHeight();
		assertTrue(viewRatio < 1f);
		assertEquals(80, back.getWidth());
		assertEquals(viewRatio, (float) back.getWidth() / back.getHeight(), 0.01f);
		assertEquals(1f, mappedY(back), 0.001f);

		view.swapCamera();
		createSurface(view);
		Bitmap front = takePicture(view);
		assertEquals(viewRatio, (float) front.getWidth() / front.getHeight(), 0.01f);
		// The front camera's picture is mirrored before it is turned
		assertEquals(-1f, mappedY(front), 0.001f);
	}

	// Where the transform that made the turned picture, before its crop, sends the point (1, 0)
	private float mappedY(Bitmap picture) {
		float[] point = { 1, 0 };
		Matrix matrix = shadowOf(shadowOf(picture).getCreatedFromBitmap()).getCreatedFromMatrix();
		matrix.mapPoints(point);
		return point[1];
	}

	@Test
	@Config(shadows = JpegCamera.class, qualifiers = "land")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void landscapePictureNeedingNoChangeArrivesUsable() {
		// Landscape turns the display a quarter (rotation 90), so the back camera's picture needs no turn
		CameraView view = startOnDevice(Camera.CameraInfo.CAMERA_FACING_BACK);
		createSurface(view);
		assertEquals(0, view.cameraRotationDegrees);
		// A picture that already has the view's shape needs no crop either
		JpegCamera.width = view.getWidth();
		JpegCamera.height = view.getHeight();
		assertTrue(JpegCamera.width > JpegCamera.height);
		Bitmap picture = takePicture(view);
		assertNull(pictureError);
		assertFalse(picture.isRecycled());
		assertEquals(view.getWidth(), picture.getWidth());
		assertEquals(view.getHeight(), picture.getHeight());
	}
}
