package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Handler;
import android.util.Range;
import android.view.Surface;
import java.util.Collections;
import java.util.List;

/**
 * A Camera2 capturer that opens one physical lens of a logical camera (the wide or tele lens
 * behind a multi-camera id). Needs API 28; frames flow like those of the stock Camera2Capturer.
 */
public class ShumimPhysicalCamera2Capturer extends CameraCapturer {
    private final Context context;
    private final String physicalId;

    public ShumimPhysicalCamera2Capturer(
            Context context, String cameraName, String physicalId, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        super(cameraName, eventsHandler, new Camera2Enumerator(context));
        this.context = context;
        this.physicalId = physicalId;
    }

    @Override
    protected void createCameraSession(CameraSession.CreateSessionCallback callback, CameraSession.Events events,
            Context applicationContext, SurfaceTextureHelper helper, String cameraName, int width, int height, int framerate) {
        new Session(callback, events, helper, cameraName, width, height, framerate).open();
    }

    private final class Session implements CameraSession {
        private final CreateSessionCallback callback;
        private final Events events;
        private final SurfaceTextureHelper helper;
        private final String cameraId;
        private final int width;
        private final int height;
        private final int framerate;
        private final Handler handler = new Handler();
        private final CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        private CameraDevice device;
        private CameraCaptureSession capture;
        private Surface surface;
        private boolean front;
        private int orientation;
        private boolean started;
        private boolean stopped;

        Session(CreateSessionCallback callback, Events events, SurfaceTextureHelper helper, String cameraId,
                int width, int height, int framerate) {
            this.callback = callback;
            this.events = events;
            this.helper = helper;
            this.cameraId = cameraId;
            this.width = width;
            this.height = height;
            this.framerate = framerate;
        }

        void open() {
            try {
                CameraCharacteristics logical = manager.getCameraCharacteristics(cameraId);
                front = logical.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
                orientation = logical.get(CameraCharacteristics.SENSOR_ORIENTATION);
                // The frame size comes from what the physical lens itself can deliver.
                List<Size> sizes = Camera2Enumerator.getSupportedSizes(manager.getCameraCharacteristics(physicalId));
                Size size = CameraEnumerationAndroid.getClosestSupportedSize(sizes, width, height);
                helper.setTextureSize(size.width, size.height);
                surface = new Surface(helper.getSurfaceTexture());
                events.onCameraOpening();
                manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                    @Override public void onOpened(CameraDevice camera) { device = camera; configure(); }
                    @Override public void onDisconnected(CameraDevice camera) { camera.close(); fail(true, "Camera disconnected"); }
                    @Override public void onError(CameraDevice camera, int error) { camera.close(); fail(false, "Camera error " + error); }
                    @Override public void onClosed(CameraDevice camera) { if (started) events.onCameraClosed(Session.this); }
                }, handler);
            } catch (CameraAccessException | RuntimeException error) {
                fail(false, String.valueOf(error.getMessage()));
            }
        }

        private void configure() {
            if (stopped) { stop(); return; }
            OutputConfiguration output = new OutputConfiguration(surface);
            output.setPhysicalCameraId(physicalId);
            SessionConfiguration config = new SessionConfiguration(SessionConfiguration.SESSION_REGULAR,
                    Collections.singletonList(output), handler::post, new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession session) { capture = session; repeat(); }
                @Override public void onConfigureFailed(CameraCaptureSession session) { fail(false, "Capture session failed"); }
            });
            try {
                device.createCaptureSession(config);
            } catch (CameraAccessException | RuntimeException error) {
                fail(false, String.valueOf(error.getMessage()));
            }
        }

        private void repeat() {
            try {
                CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                request.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(framerate, framerate));
                request.addTarget(surface);
                capture.setRepeatingRequest(request.build(), null, handler);
            } catch (CameraAccessException | RuntimeException error) {
                fail(false, String.valueOf(error.getMessage()));
                return;
            }
            helper.startListening(frame -> {
                if (stopped) return;
                // Turn the texture upright, as the stock session does for its logical camera.
                VideoFrame upright = new VideoFrame(
                        CameraSession.createTextureBufferWithModifiedTransformMatrix(
                                (TextureBufferImpl) frame.getBuffer(), front, -orientation),
                        rotation(), frame.getTimestampNs());
                events.onFrameCaptured(Session.this, upright);
                upright.release();
            });
            started = true;
            callback.onDone(this);
        }

        private int rotation() {
            int device = CameraSession.getDeviceOrientation(context);
            return (orientation + (front ? device : 360 - device)) % 360;
        }

        private void fail(boolean disconnected, String reason) {
            if (!started) {
                stop();
                callback.onFailure(disconnected ? FailureType.DISCONNECTED : FailureType.ERROR, reason);
            } else if (disconnected) {
                events.onCameraDisconnected(this);
            } else {
                events.onCameraError(this, reason);
            }
        }

        @Override
        public void stop() {
            stopped = true;
            helper.stopListening();
            if (capture != null) { capture.close(); capture = null; }
            if (device != null) { device.close(); device = null; }
            if (surface != null) { surface.release(); surface = null; }
        }
    }
}
