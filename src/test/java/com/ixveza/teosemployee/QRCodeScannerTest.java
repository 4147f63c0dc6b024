/*
 * Runs QRCodeScanner under Robolectric, with a back camera installed before each test and CameraX
 * shut down after it. Frames are built by hand as 320x240 luminance arrays. They are pushed
 * through the ImageAnalysis that CameraX bound to the scanner, so the permission path, the app's
 * analyzer and the hand-off to WebViewActivity are checked without a real camera.
 */
package com.ixveza.teosemployee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;
import android.os.Looper;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ImmutableImageInfo;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.lifecycle.LifecycleCamera;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixveza.teosemployee.stubs.BackCameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QRCodeScannerTest {
    /**
     * Frame size in pixels. qrCode draws the code in the left HEIGHT x HEIGHT square.
     */
    static final int WIDTH = 320, HEIGHT = 240;

    @Before
    public void installTheCamera() {
        // Runs before each activity starts, so CameraX finds a back camera when the scanner binds.
        BackCameraStandIn.install(RuntimeEnvironment.getApplication());
    }

    @After
    public void shutDownCameraX() throws Exception {
        // Shutting down resets the process-wide camera provider, so the next test binds afresh.
        // Waiting keeps the next test from starting during teardown.
        ListenableFuture<Void> shutdown = ProcessCameraProvider.shutdown();
        ServerTest.waitFor(shutdown::isDone);
    }

    @Test
    public void saysWhenTheCameraIsDenied() {
        QRCodeScanner scanner = Robolectric.buildActivity(QRCodeScanner.class).setup().get();
        // Without the permission granted, the scanner asks for CAMERA alone when it starts.
        String[] asked = shadowOf(scanner).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(asked));
        scanner.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Camera Permission Denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScannedCodeOpensInTheWebView() throws Exception {
        // Granted before the activity starts, so the scanner binds the camera instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRCodeScanner scanner = Robolectric.buildActivity(QRCodeScanner.class).setup().get();
        ImageAnalysis analysis = boundAnalysis(scanner);

        // An all-zero frame holds no code: the scanner stays open and sets no URL.
        hand(analysis, new byte[WIDTH * HEIGHT]);
        assertFalse(scanner.isFinishing());
        assertNull(WebViewActivity.RequestedUrl);

        hand(analysis, qrCode("https://teos.example/desk/12"));
        // A second code arrives after the first was accepted. Only the first URL is kept, and only
        // one activity is started.
        hand(analysis, qrCode("https://teos.example/desk/13"));
        assertTrue(scanner.isFinishing());
        assertEquals("https://teos.example/desk/12", WebViewActivity.RequestedUrl);
        Intent started = shadowOf(scanner).getNextStartedActivity();
        // A null here proves that exactly one start was queued.
        assertNull(shadowOf(scanner).getNextStartedActivity());

        // Starting WebViewActivity from the captured intent loads the scanned URL and clears
        // RequestedUrl.
        WebViewActivity webView = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        assertEquals("https://teos.example/desk/12", shadowOf(WebViewTest.webView(webView)).getLastLoadedUrl());
        assertNull(WebViewActivity.RequestedUrl);
    }

    /** What CameraX bound for the scanner, once it has. */
    static ImageAnalysis boundAnalysis(QRCodeScanner scanner) throws Exception {
        // The repository is reached by class name and reflection, and it lists every camera
        // CameraX has bound in this process.
        Object repository = ReflectionHelpers.callStaticMethod(
                Class.forName("androidx.camera.lifecycle.LifecycleCameraRepository"), "getInstance");
        // Polls every 20 ms for up to 20 seconds, idling the main looper each round so that work
        // posted there, such as the binding, can run.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            Collection<LifecycleCamera> cameras = ReflectionHelpers.callInstanceMethod(repository, "getLifecycleCameras");
            for (LifecycleCamera camera : cameras) {
                for (UseCase useCase : camera.getUseCases()) {
                    // Only an ImageAnalysis whose lifecycle owner is this scanner counts, so use
                    // cases bound for other activities are ignored.
                    if (camera.getLifecycleOwner() == scanner && useCase instanceof ImageAnalysis) return (ImageAnalysis) useCase;
                }
            }
        }
        throw new AssertionError("CameraX bound nothing");
    }

    static byte[] qrCode(String text) throws Exception {
        // Encodes a square code HEIGHT pixels wide (240x240). QRCodeWriter scales the modules to
        // fit and adds a white margin.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, HEIGHT, HEIGHT);
        byte[] luminance = new byte[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            // Dark modules become 0 and all else 255, including columns HEIGHT to WIDTH, so the
            // code sits on the left of a white frame. For example, x = 300 is always 255. The x <
            // HEIGHT test also keeps code.get inside the 240-wide matrix.
            for (int x = 0; x < WIDTH; x++) luminance[y * WIDTH + x] = (byte) (x < HEIGHT && code.get(x, y) ? 0 : 255);
        }
        return luminance;
    }

    /** The camera's part: one frame through CameraX's own analyzer wrapper to what the scanner set on it. */
    static void hand(ImageAnalysis analysis, byte[] luminance) throws Exception {
        // One plane with row stride WIDTH and pixel stride 1, so rows are packed and the analyzer
        // reads exactly this array.
        ImageProxy.PlaneProxy plane = new ImageProxy.PlaneProxy() {
            public int getRowStride() { return WIDTH; }
            public int getPixelStride() { return 1; }
            // A fresh wrap on each call starts at position 0, so every getBuffer yields all
            // WIDTH*HEIGHT bytes.
            public ByteBuffer getBuffer() { return ByteBuffer.wrap(luminance); }
        };
        ImageInfo info = ImmutableImageInfo.create(TagBundle.emptyBundle(), 0, 0, new Matrix(), 0);
        ImageProxy frame = new ImageProxy() {
            // Empty, so the analyzer's close in its finally block has no effect here.
            public void close() { }
            public Rect getCropRect() { return new Rect(0, 0, WIDTH, HEIGHT); }
            public void setCropRect(Rect rect) { }
            public int getFormat() { return android.graphics.ImageFormat.YUV_420_888; }
            public int getHeight() { return HEIGHT; }
            public int getWidth() { return WIDTH; }
            // The same plane is returned three times to fill the YUV_420_888 layout; the analyzer
            // reads only the first.
            public PlaneProxy[] getPlanes() { return new PlaneProxy[] {plane, plane, plane}; }
            public ImageInfo getImageInfo() { return info; }
            public Image getImage() { return null; }
        };
        // CameraX's wrapper around the analyzer the scanner set. Calling its analyzeImage sends
        // the frame along CameraX's own path instead of calling the app's analyzer directly.
        Object analyzer = ReflectionHelpers.getField(analysis, "mImageAnalysisAbstractAnalyzer");
        ListenableFuture<Void> done = ReflectionHelpers.callInstanceMethod(analyzer, "analyzeImage",
                ClassParameter.from(ImageProxy.class, frame));
        // waitFor idles the main looper until the future completes. get then rethrows any failure
        // from the analyzer, with a one-second limit.
        ServerTest.waitFor(done::isDone);
        done.get(1, TimeUnit.SECONDS);
    }
}
