/*
 * Runs a face liveness check on front-camera frames and reports its progress to Flutter. open()
 * starts a SenseCamera preview into a Flutter surface texture and replies with the texture id and
 * preview size. initLiveness() copies the model assets and initializes InteractiveLivenessApi,
 * whose listener turns SDK callbacks into maps sent through an EventSink. Each preview frame
 * reaches onPreviewFrame, which passes it to the SDK only while startInputData is set, after the
 * view size and bound radius have been fetched from Dart. The view rectangle and circular bound
 * are mapped into preview-frame coordinates by scaling, rotating and, for the front camera,
 * mirroring. open() must run before frames arrive, because the conversions read senseCamera.
 */
package com.elrerix.plugins.liveness;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.util.Size;

import com.elrerix.plugins.liveness.camera.SenseCamera;
import com.sensetime.senseid.sdk.liveness.interactive.FaceOcclusion;
import com.sensetime.senseid.sdk.liveness.interactive.InteractiveLivenessApi;
import com.sensetime.senseid.sdk.liveness.interactive.OnLivenessListener;
import com.sensetime.senseid.sdk.liveness.interactive.common.type.PixelFormat;
import com.sensetime.senseid.sdk.liveness.interactive.common.type.ResultCode;
import com.sensetime.senseid.sdk.liveness.interactive.common.util.FileUtil;
import com.sensetime.senseid.sdk.liveness.interactive.type.BoundInfo;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * This class take care of Liveness process and callbacks
 */
class MotionLiveness implements Camera.PreviewCallback {

  private final TextureRegistry.SurfaceTextureEntry flutterTexture;
  private final DartMessages.CameraViewApi cameraViewApi;
  /**
   * Gate shared by the SDK listener and the frame callback: set by onInitialized and
   * startLiveness, cleared by onOnlineCheckBegin, onFailure and onSuccess.
   */
  private boolean startInputData = false;

  /**
   * Stays null until Dart answers getCameraViewSize; while this or boundRadius is null, frames are
   * dropped instead of analysed.
   */
  private Size cameraViewSize;
  private Integer boundRadius;
  private Context context;
  /**
   * Scratch rectangles reused on every frame; convertViewRectToPicture copies rotateRect into a
   * new Rect before returning, so callers never hold these shared instances.
   */
  private Rect scaledRect = new Rect();
  private Rect rotateRect = new Rect();

  private final Size previewSize;
  private SenseCamera senseCamera;

  private final static String FRAME_SELECTOR_MODEL_FILE_NAME = "M_Liveness_Cnn_half.model";
  private final static String DETECTION_MODEL_FILE_NAME = "M_Detect_Hunter_SmallFace.model";
  private final static String ALIGNMENT_MODEL_FILE_NAME = "M_Align_occlusion.model";
  private final static String QUALITY_MODEL_FILE_NAME = "M_Face_Quality_Assessment.model";

  MotionLiveness(Context applicationContext, TextureRegistry.SurfaceTextureEntry textureEntry, DartMessages.CameraViewApi cameraViewApi) {
    this.context = applicationContext;
    this.cameraViewApi = cameraViewApi;
    this.flutterTexture = textureEntry;
    // Only the requested size; open() reports senseCamera.getPreviewSize() and the conversions
    // read that value, so the camera's actual size is what counts downstream.
    this.previewSize = new Size(640, 480);
  }

  /**
   * Open the front camera and report the preview texture and its size
   */
  public void open(MethodChannel.Result result) {

    senseCamera = new SenseCamera.Builder(context)
      .setFacing(Camera.CameraInfo.CAMERA_FACING_FRONT)
      .setRequestedPreviewSize(previewSize.getWidth(), previewSize.getHeight())
      .build();

    // Registered before start() so the first preview frames already reach onPreviewFrame.
    senseCamera.setOnPreviewFrameCallback(this); // callback for frame

    SurfaceTexture texture = flutterTexture.surfaceTexture();
    // Sizes the texture buffer to match the requested preview resolution.
    texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

    try {
      senseCamera.start(texture);
      HashMap<String, Object> reply = new HashMap<>();
      reply.put("textureId", flutterTexture.id());
      reply.put("previewWidth", senseCamera.getPreviewSize().getWidth());
      reply.put("previewHeight", senseCamera.getPreviewSize().getHeight());
      result.success(reply);
    } catch (IOException e) {
      e.printStackTrace();
      result.error("CameraAccess", e.getMessage(), null);
      // The error has already been sent to Dart; this only stops the camera that failed to start.
      close();
    }
  }

  public void close() {
    if (senseCamera != null) {
      senseCamera.stop();
    }
  }

  /**
   * Releases the SDK first so it stops using frames, then stops the camera, frees the Flutter
   * texture and finally releases the camera.
   */
  public void dispose() {
    InteractiveLivenessApi.release();
    close();
    flutterTexture.release();
    if (senseCamera != null) {
      senseCamera.release();
    }
  }

  public void initLiveness(Context context, String licence, String key, String apiUrl, EventChannel.EventSink eventSink) {
    // Specify the successful result storage location
    String resultDir = context.getFilesDir().getPath() + File.separator + "liveness";
    File modelsDir = new File(context.getFilesDir(), "assets");

    String detectModelPath = new File(modelsDir, DETECTION_MODEL_FILE_NAME).getAbsolutePath();
    // Each model is copied from the app assets into files/assets, because init() takes absolute
    // file paths rather than asset names.
    FileUtil.copyAssetsToFile(context, DETECTION_MODEL_FILE_NAME, detectModelPath);
    String alignModelPath = new File(modelsDir, ALIGNMENT_MODEL_FILE_NAME).getAbsolutePath();
    FileUtil.copyAssetsToFile(context, ALIGNMENT_MODEL_FILE_NAME, alignModelPath);
    String qualityModelPath = new File(modelsDir, QUALITY_MODEL_FILE_NAME).getAbsolutePath();
    FileUtil.copyAssetsToFile(context, QUALITY_MODEL_FILE_NAME, qualityModelPath);
    String frameSelectorModelPath = new File(modelsDir, FRAME_SELECTOR_MODEL_FILE_NAME).getAbsolutePath();
    FileUtil.copyAssetsToFile(context, FRAME_SELECTOR_MODEL_FILE_NAME, frameSelectorModelPath);
    // The listener below may fire several times per session; every event is converted with toMap()
    // before it is sent to Dart.
    InteractiveLivenessApi.init(context, licence, key, apiUrl, detectModelPath, alignModelPath, qualityModelPath, frameSelectorModelPath, new OnLivenessListener() {
      @Override
      public void onInitialized() {
        // Frames start flowing to the SDK only after it reports that it is ready.
        startInputData = true;
        Log.d(Utils.TAG, "onInitialized");
      }

      @Override
      public void onStatusUpdate(int facePosition, FaceOcclusion faceOcclusion, int faceDistance, boolean isDarkLight) {
        DartEvents.OnStatusUpdateEvent event = new DartEvents.OnStatusUpdateEvent();
        // Position and distance are shifted up by one before reaching Dart, so an SDK value of 0
        // is sent as 1.
        event.facePosition = facePosition + 1;
        event.faceOcclusion = faceOcclusion;
        event.faceDistance = faceDistance + 1;
        event.isDarkLight = isDarkLight;
        eventSink.success(event.toMap());
      }

      @Override
      public void onAligned() {
        Log.d(Utils.TAG, "onAligned");
        eventSink.success(new DartEvents.OnAlignedEvent().toMap());
      }

      @Override
      public void onMotionSet(int motionIndex, int motion) {
        Log.d(Utils.TAG, "onMotionSet");
        DartEvents.OnMotionSetEvent event = new DartEvents.OnMotionSetEvent();
        event.index = motionIndex;
        event.motion = motion;
        eventSink.success(event.toMap());
      }

      @Override
      public void onOnlineCheckBegin() {
        Log.d(Utils.TAG, "onOnlineCheckBegin");
        // Frame input stops while the online check runs, so no new frames reach the SDK during the
        // request.
        startInputData = false;
        eventSink.success(new DartEvents.OnOnlineCheckBeginEvent().toMap());
      }

      @Override
      public void onFailure(ResultCode resultCode, int httpStatusCode, int cloudInternalCode, String message, byte[] resultData, List<byte[]> imageDataList) {
        Log.d(Utils.TAG, "onFailure");
        startInputData = false;
        // Only this callback checks eventSink for null; the message and the byte payloads are not
        // forwarded.
        if (eventSink != null) {
          DartEvents.OnFailureEvent event = new DartEvents.OnFailureEvent();
          event.resultCode = resultCode;
          event.httpStatusCode = httpStatusCode;
          event.cloudInternalCode = cloudInternalCode;
          eventSink.success(event.toMap());
        }
      }

      @Override
      public void onSuccess(int requestCode, int errorCode, String requestId, byte[] resultData, List<byte[]> imageDataList) {
        Log.d(Utils.TAG, "onSuccess");
        startInputData = false;
        DartEvents.OnSuccessEvent event = new DartEvents.OnSuccessEvent();
        event.requestId = requestId;
        event.resultDataPath = resultDir + File.separator + "motionLivenessResult";
        event.imageDataPath = resultDir + File.separator + "motionLivenessImageData";
        FileUtil.saveDataToFile(resultData, event.resultDataPath);
        // Only the first image in the list is saved, and get(0) throws if the SDK passes an empty
        // list.
        FileUtil.saveDataToFile(imageDataList.get(0), event.imageDataPath);

        eventSink.success(event.toMap());
      }
    });

    // Starts the SDK with no motion list straight after init; startLiveness later restarts it with
    // the caller's motions and mode.
    InteractiveLivenessApi.start(null, 2);
  }

  public void startLiveness(int[] motions, int mode) {
    InteractiveLivenessApi.start(motions, mode);
    // Reopens the frame gate even if it was closed by an earlier success or failure.
    startInputData = true;
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    if (startInputData) {
      // Until Dart has replied, every frame that arrives here sends another getCameraViewSize
      // request, so several requests can be pending at once.
      if (cameraViewSize != null && boundRadius != null) {
        int previewWidth = senseCamera.getPreviewSize().getWidth();
        int previewHeight = senseCamera.getPreviewSize().getHeight();
        // The whole view is the detection area, and the circular bound is centred in the view with
        // the radius supplied by Dart.
        Rect boundsRect = new Rect(0, 0, cameraViewSize.getWidth(), cameraViewSize.getHeight());
        Rect boundsInPreviewRect = convertViewRectToPicture(boundsRect, cameraViewSize);
        BoundInfo boundInfo = new BoundInfo(cameraViewSize.getWidth() / 2, cameraViewSize.getHeight() / 2, boundRadius);
        BoundInfo boundInfoInPreview = convertBoundInfoToPicture(boundInfo, cameraViewSize);
        InteractiveLivenessApi.inputData(data, PixelFormat.NV21,
          new com.sensetime.senseid.sdk.liveness.interactive.common.type.Size(previewWidth, previewHeight), boundsInPreviewRect, true,
          senseCamera.getRotationDegrees(), boundInfoInPreview);
      } else {
        cameraViewApi.getCameraViewSize(reply -> {
          if (reply != null) {
            HashMap map = (HashMap) reply;
            Log.d(Utils.TAG, "receive camera size:" + map);
            cameraViewSize = new Size((Integer) map.get("width"), (Integer) map.get("height"));
            // The reply map is expected to hold Integer values under width, height and
            // boundRadius.
            boundRadius = (int) map.get("boundRadius");
          }
        });
      }
    }
  }

  /**
   * Convert the in-view rectangle coordinates to in-frame rectangle coordinates
   */
  private Rect convertViewRectToPicture(Rect rect, Size viewSize) {
    int rotationDegrees = senseCamera.getRotationDegrees();
    int srcWidth = senseCamera.getPreviewSize().getWidth();
    int srcHeight = senseCamera.getPreviewSize().getHeight();
    // Each edge is multiplied by the scale and rounded to the nearest integer by adding 0.5f
    // before truncation.
    float scale = getScaleToConvert(viewSize.getWidth(), viewSize.getHeight());
    scaledRect.set((int) (rect.left * scale + 0.5f), (int) (rect.top * scale + 0.5f),
      (int) (rect.right * scale + 0.5f), (int) (rect.bottom * scale + 0.5f));

    // Example at 90 degrees with a 640x480 frame: view 1080x1440 scales by 0.444 to (0,0,480,640),
    // which becomes (0, 480-480, 640, 480-0) = (0,0,640,480).
    switch (rotationDegrees) {
      case 90:
        rotateRect.set(scaledRect.top, srcHeight - scaledRect.right,
          scaledRect.bottom, srcHeight - scaledRect.left);
        break;
      case 180:
        rotateRect.set(srcWidth - scaledRect.right, srcHeight - scaledRect.bottom,
          srcWidth - scaledRect.left, srcHeight - scaledRect.top);
        break;
      case 270:
        rotateRect.set(srcWidth - scaledRect.bottom, scaledRect.left,
          srcWidth - scaledRect.top, scaledRect.right);
        break;
      default:
        rotateRect.set(scaledRect);
        break;
    }
    Rect boundsInPreview = new Rect(rotateRect);
    // Mirror the coordinates for the front camera
    if (senseCamera.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      switch (rotationDegrees) {
        case 90:
        case 270:
          int top = rotateRect.top;
          int bottom = rotateRect.bottom;
          boundsInPreview.top = srcHeight - bottom;
          boundsInPreview.bottom = srcHeight - top;
          break;
        case 0:
        case 180:
          int left = rotateRect.left;
          int right = rotateRect.right;
          boundsInPreview.left = srcWidth - right;
          boundsInPreview.right = srcWidth - left;
          break;
      }
    }
    return boundsInPreview;
  }


  /**
   * Convert the in-view rectangle information to in-frame rectangle information
   */
  private BoundInfo convertBoundInfoToPicture(BoundInfo boundInfo, Size viewSize) {
    int rotationDegrees = senseCamera.getRotationDegrees();
    int srcWidth = senseCamera.getPreviewSize().getWidth();
    int srcHeight = senseCamera.getPreviewSize().getHeight();

    float scale = getScaleToConvert(viewSize.getWidth(), viewSize.getHeight());
    BoundInfo boundInfoInPreview = new BoundInfo((int) (boundInfo.getX() * scale + 0.5f), (int) (boundInfo.getY() * scale + 0.5f), (int) (boundInfo.getRadius() * scale + 0.5f));

    switch (rotationDegrees) {
      case 90:
        // The centre point is rotated with the same formulas as the rectangle, while the radius is
        // only scaled. Example: view 1080x1440 gives centre (540,720), which scales to (240,320)
        // and becomes (320, 480-240) = (320,240) at 90 degrees.
        boundInfoInPreview = new BoundInfo(boundInfoInPreview.getY(), srcHeight - boundInfoInPreview.getX(), boundInfoInPreview.getRadius());
        break;
      case 180:
        boundInfoInPreview = new BoundInfo(srcWidth - boundInfoInPreview.getX(), srcHeight - boundInfoInPreview.getY(), boundInfoInPreview.getRadius());
        break;
      case 270:
        boundInfoInPreview = new BoundInfo(srcWidth - boundInfoInPreview.getY(), boundInfoInPreview.getX(), boundInfoInPreview.getRadius());
        break;
    }

    // Mirroring follows the same axis choice as in convertViewRectToPicture; for the centred
    // example, (320, 480-240) leaves the point at (320,240).
    if (senseCamera.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      switch (rotationDegrees) {
        case 90:
        case 270:
          boundInfoInPreview = new BoundInfo(boundInfoInPreview.getX(), srcHeight - boundInfoInPreview.getY(), boundInfoInPreview.getRadius());
          break;
        case 0:
        case 180:
          boundInfoInPreview = new BoundInfo(srcWidth - boundInfoInPreview.getX(), boundInfoInPreview.getY(), boundInfoInPreview.getRadius());
          break;
      }
    }
    return boundInfoInPreview;
  }

  /**
   * The smaller ratio is used so that the whole view maps inside the frame. At 90 or 270 degrees
   * the frame's width and height are swapped against the view. Example: view 1080x2160 gives
   * min(480/1080, 640/2160) = min(0.444, 0.296) = 0.296.
   */
  private float getScaleToConvert(int viewWidth, int viewHeight) {
    int rotationDegrees = senseCamera.getRotationDegrees();
    float scaleW, scaleH;
    int srcWidth = senseCamera.getPreviewSize().getWidth();
    int srcHeight = senseCamera.getPreviewSize().getHeight();
    switch (rotationDegrees) {
      case 90:
      case 270:
        scaleW = (float) srcHeight / viewWidth;
        scaleH = (float) srcWidth / viewHeight;
        break;
      default:
        scaleW = (float) srcWidth / viewWidth;
        scaleH = (float) srcHeight / viewHeight;
    }

    return Math.min(scaleW, scaleH);
  }
}
