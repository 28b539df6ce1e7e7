/*
 * Captures the screen as a Bitmap and saves it as a JPEG screenshot that is registered in the
 * media store, along with small display and secure-folder helpers. A caller gets a bitmap from
 * CaptureUtils.getScreenShot, places it in a ScreenshotActionHandler.ScreenshotData and passes
 * that to saveBitmap. saveBitmap writes the file, fills mFilePath, mUrl, mAppPkgName and mUri, and
 * recycles the bitmap. While saving, SmartClipDataExtractor samples the app under the screen
 * centre for a web URL, which is kept only when it comes from a package in sWhiteWebAppList, so
 * the media row can record the captured page. All per-capture state lives in the passed
 * ScreenshotData; everything else is static.
 */
package com.samsung.android.app.executor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.samsung.android.app.SemMultiWindowManager;
import com.samsung.android.content.smartclip.SemRemoteAppDataExtractionManager;
import com.samsung.android.content.smartclip.SemSmartClipDataRepository;
import com.samsung.android.content.smartclip.SemSmartClipMetaTag;
import com.samsung.android.content.smartclip.SemSmartClipMetaTagArray;
import com.samsung.android.desktopmode.SemDesktopModeManager;
import com.samsung.android.feature.SemFloatingFeature;
import com.samsung.android.knox.SemPersonaManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class Util {
    static final String RULE_PREFIX = "BixbyGlobalAction_";
    private static final String VERSION = "2.2.1";
    /**
     * The log tag embeds the same version string as VERSION; nested classes append their own
     * suffix to form their tags.
     */
    static final String TAG = "BGA::(2.2.1)";

    /**
     * getRealSize reports the full physical size including system bars; x is the width and y the
     * height in the current orientation.
     */
    static Point getDisplaySizeInPixels(Context context) {
        Point point = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealSize(point);
        return point;
    }

    /**
     * Reads which Knox id has focus from the "persona" service and reports whether that id is the
     * secure folder.
     */
    static boolean isSecureFolder(Context context) {
        SemPersonaManager personaManager = (SemPersonaManager) context.getSystemService("persona");
        int focusedKnoxId = personaManager.getFocusedKnoxId();
        return SemPersonaManager.isSecureFolderId(focusedKnoxId);
    }

    static final class APPDetails {
        static final String NAME = "BixbyGlobalAction";
        /**
         * Mirrors Util.VERSION so the reported version and the log tag stay in step.
         */
        static final String VERSION = Util.VERSION;
    }

    private static final class SmartClipDataExtractor {
        private static final String TAG = Util.TAG + "SmartClip";
        private static final String FLOATING_FEATURE_NAME_WRITE_WEB_DATA = "SEC_FLOATING_FEATURE_GALLERY_SUPPORT_GO_TO_URL";

        /**
         * Checks run in a fixed order and the first failure is logged and ends the test, so the
         * log names one reason only. The result is true only when SmartClip can be created, the
         * floating feature flag is on, desktop mode is off and no multi-window mode is active.
         */
        static boolean canExtractWebData(Context context) {
            boolean isAvailable = false;

            if (!isSupportSmartClip(context)) {
                Log.e(TAG, "canExtractWebData : SmartClip is not supported");
            } else if (!isWritingWebDataFeatureEnabled()) {
                Log.e(TAG, "canExtractWebData : Feature disabled");
            } else if (isDesktopModeEnabled()) {
                Log.e(TAG, "canExtractWebData : Desktop mode enabled");
            } else if (isMultiWindowStyleAppExist()) {
                Log.e(TAG, "canExtractWebData : MultiWindow style app exists");
            } else {
                isAvailable = true;
            }

            return isAvailable;
        }

        static WebData getWebData(Context context) {
            WebData webData = null;
            String url = null;

            Point p = getDisplaySizeInPixels(context);
            int w = p.x;
            int h = p.y;

            Log.e(TAG, "w ,h " + w + " , " + h);
            SemSmartClipDataRepository dataRepository = extractSmartClipData(context, w, h);
            if (dataRepository == null) {
                Log.e(TAG, "getWebData : Failed to extract the SmartClip data");
            } else {
                Rect content = dataRepository.getContentRect();
                if (content != null) {
                    Log.d(TAG, "getWebData : content Rect w=" + content.width() + ", h=" + content.height() + " " + content);
                }

                SemSmartClipMetaTagArray smartClipMetaTagArray = dataRepository.getMetaTag("url");
                // An empty tag array leaves webData null. If tags exist but none is http(s), url
                // stays null and isValidWebData rejects the pair.
                if (smartClipMetaTagArray.size() > 0) {
                    for (SemSmartClipMetaTag tag : smartClipMetaTagArray) {
                        String value = tag.getValue();
                        if (isValidUrl(value)) {
                            url = value;
                            break;
                        }
                    }

                    webData = new WebData(url, dataRepository.getAppPackageName());
                    if (!isValidWebData(webData)) {
                        Log.e(TAG, "getWebData : Invalid web data");
                        webData = null;
                    }
                }
            }

            return webData;
        }

        private static SemSmartClipDataRepository extractSmartClipData(Context context, int w, int h) {
            // A one-pixel rectangle at the screen centre picks the app under that point; for a
            // 1080x2220 display the rect is (540, 1110, 541, 1111).
            int x = w / 2;
            int y = h / 2;
            Rect rect = new Rect(x, y, x + 1, y + 1);

            SemRemoteAppDataExtractionManager manager = new SemRemoteAppDataExtractionManager(context);
            return manager.getSmartClipDataByScreenRect(rect, null, 1);
        }

        private static boolean isValidUrl(String url) {
            String lowerCaseUrl = url.toLowerCase();
            return lowerCaseUrl.startsWith("http://") || lowerCaseUrl.startsWith("https://");
        }

        /**
         * Both fields must be non-null, the URL must pass isValidUrl, and the package must equal
         * an entry of sWhiteWebAppList exactly.
         */
        private static boolean isValidWebData(WebData data) {
            boolean isValid = false;

            if (data.mUrl == null || data.mAppPkgName == null) {
                Log.e(TAG, "isValidWebData : url or appPkgName is null");
            } else if (!isValidUrl(data.mUrl)) {
                Log.e(TAG, "isValidWebData : Not valid url");
            } else {
                boolean isWhiteApp = false;
                for (String app : sWhiteWebAppList) {
                    if (app.equals(data.mAppPkgName)) {
                        isWhiteApp = true;
                        break;
                    }
                }

                if (!isWhiteApp) {
                    Log.e(TAG, "isValidWebData : Not white app");
                } else {
                    isValid = true;
                }
            }

            return isValid;
        }

        private static boolean isWritingWebDataFeatureEnabled() {
            // A missing flag reads as false, so web data is not extracted unless the device
            // declares the feature.
            boolean isSupport = SemFloatingFeature.getInstance().getBoolean(FLOATING_FEATURE_NAME_WRITE_WEB_DATA, false);
            Log.d(TAG, "isWritingWebDataFeatureEnabled : " + isSupport);
            return isSupport;
        }

        private static boolean isDesktopModeEnabled() {
            return SemDesktopModeManager.isDesktopMode();
        }

        /**
         * The mode is a bit set; bits 1, 4 and 2 are only logged as freeform, picture-in-picture
         * and split screen. Any non-zero mode, including one with none of these bits, counts as
         * multi-window.
         */
        private static boolean isMultiWindowStyleAppExist() {
            boolean isExist = false;
            SemMultiWindowManager manager = new SemMultiWindowManager();
            int mode = manager.getMode();

            Log.d(TAG, "isMultiWindowStyleAppExist : mode = " + mode);
            if (mode == 0) {
                isExist = false;
            } else {
                if ((mode & 1) != 0) {
                    Log.i(TAG, "isMultiWindowStyleAppExist : MODE_FREEFORM");
                }

                if ((mode & 4) != 0) {
                    Log.i(TAG, "isMultiWindowStyleAppExist : MODE_PICTURE_IN_PICTURE");
                }

                if ((mode & 2) != 0) {
                    Log.i(TAG, "isMultiWindowStyleAppExist : MODE_SPLIT_SCREEN");
                }
                // we assume other modes have multiple windows
                isExist = true;
            }

            return isExist;
        }

        /**
         * Support is detected by constructing the extraction manager; any exception means
         * SmartClip is unavailable on this device.
         */
        private static boolean isSupportSmartClip(Context context) {
            boolean isAvailable = true;

            try {
                new SemRemoteAppDataExtractionManager(context);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                isAvailable = false;
            }

            return isAvailable;
        }

        /**
         * Plain holder; either field may be null, which isValidWebData checks.
         */
        static class WebData {
            WebData(String url, String appPkgName) {
                mUrl = url;
                mAppPkgName = appPkgName;
            }

            String mUrl;
            String mAppPkgName;
        }

        /**
         * Exact package names accepted as sources of web data; adding an entry lets another
         * browser's URL be stored with the screenshot.
         */
        private static String[] sWhiteWebAppList = {
                "com.android.chrome",
                "com.sec.android.app.sbrowser",
        };
    }

    final static class CaptureUtils {
        /**
         * Resolved once when CaptureUtils is first loaded; saveBitmap writes every screenshot into
         * this directory.
         */
        final static String PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Screenshots";

        private final static String TAG = Util.TAG + CaptureUtils.class.getSimpleName();

        /**
         * Needs READ_FRAME_BUFFER granted and calls SurfaceControl.screenshot through reflection
         * with its seven-argument signature. Every failure, whether missing permission, missing
         * method or null result, is rethrown as "Fail to capture" with the cause attached. true
         * selects the rotation-corrected application-layer capture, false the plain capture.
         */
        static Bitmap getScreenShot(Context context, boolean isCaptureOnlyApplicationLayer) throws Exception {
            try {
                if (context.checkSelfPermission("android.permission.READ_FRAME_BUFFER") != PackageManager.PERMISSION_GRANTED) {
                    throw new SecurityException("need SYSTEM permission:android.permission.READ_FRAME_BUFFER");
                }

                final Class<?> surfaceControlClass = Class.forName("android.view.SurfaceControl");
                final Method screenShotMethod = surfaceControlClass.getMethod("screenshot", Rect.class, int.class, int.class, int.class, int.class, boolean.class, int.class);

                Bitmap bitmap = null;

                if (isCaptureOnlyApplicationLayer) {
                    // Parameters of SurfaceControl.screenshot:
                    // Rect sourceCrop - The portion of the screen to capture into the Bitmap.
                    // int width - The desired width of the returned bitmap; the raw screen will be scaled down to this size.
                    // int height - The desired height of the returned bitmap; the raw screen will be scaled down to this size.
                    // int minLayer - The lowest (bottom-most) layer to include in the screenshot.
                    // int maxLayer - The highest (top-most) layer to include in the screenshot.
                    // boolean useIdentityTransform - Replace whatever transforms the screenshot layer currently has with 1) An identity matrix and 2) the secure layer flag
                    // int rotation - The rotation to apply when capturing the screenshot.

                    bitmap = getCombinedCapture(context, screenShotMethod);
                } else {
                    // Passes an empty crop, zero width and height, layers 0 to 0x000FFFFF and no
                    // rotation. A result that is not a Bitmap leaves bitmap null, which is
                    // reported below.
                    final Object result = screenShotMethod.invoke(null, new Rect(), 0, 0, 0, 0x000FFFFF, false, 0);
                    if (result instanceof Bitmap) {
                        bitmap = (Bitmap) result;
                    }
                }

                if (bitmap == null) {
                    throw new Exception("got empty result");
                } else {
                    return bitmap;
                }
            } catch (Exception e) {
                throw new Exception("Fail to capture", e);
            }
        }

        /**
         * Captures in the display's natural orientation, limited to layers 0 to 190000, then
         * rotates the image back to what the user sees. The crop and size swap the real width and
         * height for quarter turns.
         */
        private static Bitmap getCombinedCapture(Context context, Method screenShotMethod) throws IllegalAccessException, InvocationTargetException {
            Bitmap result = null;

            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);

            Rect rect = new Rect();
            int width = 0;
            int height = 0;
            int angle = display.getRotation();
            float degreeToRotate = 0;
            if (angle == Surface.ROTATION_0) {
                rect.left = 0;
                rect.top = 0;
                rect.right = point.x;
                rect.bottom = point.y;
                width = point.x;
                height = point.y;
            } else {
                rect.top = 0;
                rect.bottom = point.y;
                height = rect.bottom;

                // ROTATION_90 falls through into the ROTATION_270 branch on purpose so that both
                // share the swapped size.
                switch (angle) {
                    case Surface.ROTATION_90:
                        degreeToRotate = 270f;
                        // nobreak
                    case Surface.ROTATION_270:
                        // ROTATION_270 arrives with degreeToRotate still 0 and gets 90;
                        // ROTATION_90 arrives already set to 270 and keeps it.
                        degreeToRotate = (degreeToRotate != 270f) ? 90f : degreeToRotate;
                        rect.left = 0;
                        // Example: a real size of 2220x1080 at ROTATION_90 gives rect (0, 0, 1080,
                        // 2220) and a 1080x2220 capture, which the 270-degree turn below brings
                        // back to 2220x1080.
                        rect.right = point.y;
                        width = point.y;
                        rect.bottom = point.x;
                        height = point.x;
                        break;
                    // Upside down keeps the real size and turns the natural-orientation capture
                    // half way round.
                    case Surface.ROTATION_180:
                        degreeToRotate = 180f;
                        rect.right = point.x;
                        width = point.x;
                        break;
                }
            }

            // The cast assumes the reflective call returns a Bitmap.
            Bitmap rawBitmap = (Bitmap) screenShotMethod.invoke(
                    null,
                    rect,
                    width,
                    height,
                    0, 190000,
                    false,
                    0
            );

            Log.d(TAG, "currentRotation : " + angle);
            Log.d(TAG, "width : " + width);
            Log.d(TAG, "height : " + height);

            // Any non-zero rotation builds a rotated copy with filtering; at ROTATION_0 the raw
            // image is copied unchanged as immutable ARGB_8888.
            if (angle != Surface.ROTATION_0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degreeToRotate);
                result = Bitmap.createBitmap(rawBitmap, 0, 0, rawBitmap.getWidth(), rawBitmap.getHeight(), matrix, true);
            } else {
                result = rawBitmap.copy(Bitmap.Config.ARGB_8888, false);
            }

            // Safe to recycle only here, because both branches above have already produced a
            // separate result bitmap.
            rawBitmap.recycle();

            return result;
        }

        /**
         * Order matters: the path is recorded first, the JPEG is written and closed, the media row
         * is inserted, the scanner is notified, and the bitmap is recycled last. The caller must
         * not use data.mBitmap after this returns.
         */
        static void saveBitmap(Context context, ScreenshotActionHandler.ScreenshotData data) throws IOException {
            File file = new File(PATH, data.mFileName);
            // Set before any write because putDataToContentValues reads mFilePath for the DATA and
            // SIZE columns.
            data.mFilePath = file.getAbsolutePath();
            Log.d(TAG, "File Path : " + data.mFilePath);

            Log.i(TAG, "Save bitmap " + file.toString());
            // Fails with the parent path when there is no parent or the Screenshots directory
            // cannot be created.
            if (file.getParentFile() == null || (!file.getParentFile().exists() && !file.getParentFile().mkdirs())) {
                throw new FileNotFoundException(file.getParent());
            } else {
                // try-with-resources closes the stream before the media row is built, so the SIZE
                // column sees the whole file.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    Log.d(TAG, "Save ScreenShot to File: " + file.getAbsolutePath());
                    // Quality 100 gives the largest JPEG with the least compression loss.
                    data.mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } catch (FileNotFoundException fnfe) {
                    Log.e(TAG, fnfe.getMessage());
                    throw new FileNotFoundException(file.getParent());
                }
            }


            updateMediaDBInfo(data, context);
            MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, new String[]{"image/jpeg"}, null);

            // Recycled only after putDataToContentValues has read its width and height.
            data.mBitmap.recycle();
        }

        /**
         * The web URL and package are filled in only when extraction is possible and yields valid
         * data; otherwise the ScreenshotData fields keep their earlier values.
         */
        private static void updateMediaDBInfo(ScreenshotActionHandler.ScreenshotData data, Context context) {
            if (Util.SmartClipDataExtractor.canExtractWebData(context)) {
                Util.SmartClipDataExtractor.WebData webData = Util.SmartClipDataExtractor.getWebData(context);
                if (webData != null) {
                    data.mUrl = webData.mUrl;
                    data.mAppPkgName = webData.mAppPkgName;
                }
            }

            putDataToContentValues(data, context);
        }

        /**
         * Builds one MediaStore image row from ScreenshotData. The bitmap must not be recycled yet
         * and the file must already be written.
         */
        private static void putDataToContentValues(ScreenshotActionHandler.ScreenshotData data, Context context) {
            ContentValues contentValues = new ContentValues();
            ContentResolver resolver = context.getContentResolver();

            contentValues.put(MediaStore.Images.Media.DATA, data.mFilePath);
            contentValues.put(MediaStore.Images.Media.TITLE, data.mFileName);
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, data.mFileName);
            contentValues.put(MediaStore.Images.Media.DATE_TAKEN, data.mImageTime);
            // DATE_ADDED and DATE_MODIFIED share dateSeconds, while DATE_TAKEN uses mImageTime.
            contentValues.put(MediaStore.Images.Media.DATE_ADDED, data.dateSeconds);
            contentValues.put(MediaStore.Images.Media.DATE_MODIFIED, data.dateSeconds);
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.Images.Media.WIDTH, data.mBitmap.getWidth());
            contentValues.put(MediaStore.Images.Media.HEIGHT, data.mBitmap.getHeight());
            contentValues.put(MediaStore.Images.Media.SIZE, new File(data.mFilePath).length());

            if (data.mUrl != null) {
                // The column names depend on the platform level: below 90000 the URL goes to
                // image_url and the package to vendor, otherwise to captured_url and captured_app.
                // Neither column is written when no URL was found.
                if (Build.VERSION.SEM_PLATFORM_INT < 90000) {
                    contentValues.put("image_url", data.mUrl);
                    contentValues.put("vendor", data.mAppPkgName);
                } else {
                    contentValues.put("captured_url", data.mUrl);
                    contentValues.put("captured_app", data.mAppPkgName);
                }
            }

            // ContentResolver.insert may return null when the row is not created, so mUri can be
            // null.
            data.mUri = resolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    contentValues
            );

            Log.d(TAG, "uri : " + data.mUri);
        }
    }
}
