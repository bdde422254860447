/*
 * Holds an avatar editor's state across configuration changes: the picked image's URI, name,
 * orientation, crop center and zoom, a load state and a decoded bitmap. load first resets
 * everything and then submits a read task to a single background thread. reset cancels that task,
 * gives back the persisted read grant on the previous URI and notifies the listener. The static
 * helpers check bytes for size and animation, decode a downscaled bitmap, and encode a 512-pixel
 * square JPEG crop under a byte limit.
 */
package cn.obdador.player;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class AvatarEditorViewModel extends androidx.lifecycle.ViewModel {
    /**
     * The encoded JPEG may be at most 512 KiB; encodeAvatar gives up if quality 60 still exceeds
     * this.
     */
    private static final int MAX_AVATAR_JPEG_BYTES = 524288;
    private static final int MAX_AVATAR_SIZE = 512;
    /**
     * Source files may be at most 12 MiB; readBytes and decodeImage both enforce this.
     */
    private static final int MAX_AVATAR_SOURCE_BYTES = 12582912;
    private static final long MAX_AVATAR_SOURCE_PIXELS = 64000000;
    /**
     * Longest side targeted by the sample-size loop on the BitmapFactory path.
     */
    private static final int MAX_PREVIEW_SIZE = 1024;
    /**
     * computeCropRect clamps zoom to 1..4; at 1 the crop square equals the shorter source side.
     */
    private static final float MIN_ZOOM = 1.0f;
    private static final float MAX_ZOOM = 4.0f;
    /**
     * A single worker thread, so queued loads run one at a time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public Future loadTask;
    public int generation;
    /**
     * 1 after reset, 2 once load has started.
     */
    public int state = 1;
    public Bitmap bitmap;
    public ContentResolver resolver;
    public String displayName = "", uriString = "";
    public String mimeType = "", source = "";
    public long orientation;
    /**
     * Crop center as fractions of width and height; 0.5 is the middle.
     */
    public float offsetX = .5f, offsetY = .5f;
    public float zoom = MIN_ZOOM;
    public boolean hasImage;
    public AccountActionRunnable listener;

    public static void validateDimensions(int width, int height) {
        // Rejects non-positive sides, sides over 32768 and totals above 64 million pixels; the
        // product is taken in long, so 32768 by 32768 cannot wrap.
        if (width <= 0 || height <= 0 || width > 32768 || height > 32768
                || (long) width * height > MAX_AVATAR_SOURCE_PIXELS) {
            throw new IllegalArgumentException("Unsupported dimensions");
        }
    }

    public static byte[] encodeAvatar(Bitmap sourceBitmap, float centerX, float centerY, float cropZoom)
            throws IOException {
        // Fixed 512x512 output; the white fill shows through transparent source pixels because
        // JPEG keeps no alpha.
        Bitmap output = Bitmap.createBitmap(MAX_AVATAR_SIZE, MAX_AVATAR_SIZE, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(output);
            canvas.drawColor(Color.WHITE);
            RectF crop = computeCropRect(sourceBitmap, centerX, centerY, cropZoom);
            Matrix matrix = new Matrix();
            // The crop is square, so FILL only scales it onto the square output and never distorts
            // it.
            matrix.setRectToRect(crop, new RectF(0.0F, 0.0F, MAX_AVATAR_SIZE, MAX_AVATAR_SIZE),
                    Matrix.ScaleToFit.FILL);
            canvas.drawBitmap(sourceBitmap, matrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            // Lower the JPEG quality step by step until the result fits the size limit.
            for (int quality = 90; quality >= 60; quality -= 10) {
                // Each attempt gets a fresh stream, so the size of an earlier, larger encoding is
                // not counted.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                if (!output.compress(Bitmap.CompressFormat.JPEG, quality, stream)) {
                    throw new IOException("Encoding failed");
                }
                if (stream.size() <= MAX_AVATAR_JPEG_BYTES) {
                    return stream.toByteArray();
                }
            }
            // Reached when qualities 90, 80, 70 and 60 all exceed 512 KiB.
            throw new IOException("Avatar too large");
        } finally {
            // The returned array does not refer to output, so the bitmap is recycled on every
            // exit, including exceptions.
            output.recycle();
        }
    }

    /**
     * The crop side is the shorter source side divided by the clamped zoom; the center is
     * converted to pixels and the square is shifted to stay inside the bitmap. Example: 2000x1000
     * at zoom 2 gives size 500; centerX 0.9 asks for left 1550, which is clamped to 1500; centerY
     * 0.5 gives top 250.
     */
    public static RectF computeCropRect(Bitmap sourceBitmap, float centerX, float centerY, float cropZoom) {
        float size = Math.min(sourceBitmap.getWidth(), sourceBitmap.getHeight())
                / Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, cropZoom));
        float maxLeft = sourceBitmap.getWidth() - size;
        float centerLeft = centerX * sourceBitmap.getWidth();
        float half = size / 2.0F;
        float left = Math.max(0.0F, Math.min(maxLeft, centerLeft - half));
        float top = Math.max(0.0F, Math.min(sourceBitmap.getHeight() - size, centerY * sourceBitmap.getHeight() - half));
        return new RectF(left, top, left + size, size + top);
    }

    public static Bitmap decodeImage(byte[] data) throws IOException {
        if (data.length == 0 || data.length > MAX_AVATAR_SOURCE_BYTES) {
            throw new IOException("Invalid image size");
        }
        // GIF input is refused whatever its frame count.
        if (matchesAscii(data, 0, "GIF8")) {
            throw new IOException("Choose a static image");
        }
        int length = data.length;
        int exifOrientation = 1;
        // Animated PNG: an acTL chunk appears before the first IDAT chunk.
        if (length >= 8 && (data[0] & 0xff) == 137 && matchesAscii(data, 1, "PNG")) {
            long chunkLength;
            // Each PNG chunk is a big-endian 4-byte length, a 4-byte type, the data and a 4-byte
            // CRC, hence the step of length plus 12. An oversized length pushes offset past the
            // end and ends the walk.
            for (long offset = 8L; offset + 12L <= data.length; offset += chunkLength + 12L) {
                int position = (int) offset;
                chunkLength = (data[position] & 0xffL) << 24 | (data[position + 1] & 0xffL) << 16
                        | (data[position + 2] & 0xffL) << 8 | data[position + 3] & 0xffL;
                int typeOffset = position + 4;
                if (matchesAscii(data, typeOffset, "acTL")) {
                    throw new IOException("Choose a static image");
                }
                // Animation control has to come before image data, so scanning stops at the first
                // IDAT or IEND.
                if (matchesAscii(data, typeOffset, "IDAT") || matchesAscii(data, typeOffset, "IEND")) {
                    break;
                }
            }
        }
        // Animated WebP: an ANIM chunk or the animation flag in the VP8X header.
        if (matchesAscii(data, 0, "RIFF") && matchesAscii(data, 8, "WEBP")) {
            long offset = 12L;
            while (offset + 8L <= data.length) {
                int position = (int) offset;
                // RIFF chunk sizes are little-endian, and an odd-sized chunk is followed by one
                // pad byte, which the chunkSize & 1 term skips.
                long chunkSize = data[position + 4] & 0xffL | (data[position + 5] & 0xffL) << 8
                        | (data[position + 6] & 0xffL) << 16 | (data[position + 7] & 0xffL) << 24;
                if (!matchesAscii(data, position, "ANIM")) {
                    if (!matchesAscii(data, position, "VP8X") || chunkSize < 1L) {
                        offset = chunkSize + 8L + (chunkSize & 1L) + offset;
                        continue;
                    }
                    // The VP8X flags are the first payload byte; bit value 2 marks animation.
                    position += 8;
                    if (position >= data.length || (data[position] & 2) == 0) {
                        offset = chunkSize + 8L + (chunkSize & 1L) + offset;
                        continue;
                    }
                }
                throw new IOException("Choose a static image");
            }
        }
        // From API 28 ImageDecoder decodes directly, and the bounds check, sampling and EXIF steps
        // below run only on older versions.
        if (Build.VERSION.SDK_INT >= 28) {
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(data)),
                    new ScaledImageHeaderListener());
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The first pass reads only dimensions, so validateDimensions runs before any pixel memory
        // is allocated.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        validateDimensions(bounds.outWidth, bounds.outHeight);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = 1;
        // Doubles the sample size until the longest side fits 1024: for a 5000-pixel side, 2500
        // and 1250 are still too big, so 8 is used, giving 625.
        while (true) {
            int largestSide = Math.max(bounds.outWidth, bounds.outHeight);
            int inSampleSize = options.inSampleSize;
            if (largestSide / inSampleSize <= MAX_PREVIEW_SIZE) {
                break;
            }
            options.inSampleSize = inSampleSize * 2;
        }
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (decoded == null) {
            throw new IOException("Invalid image");
        }
        // When EXIF can't be read, orientation stays 1, takes the default branch and the bitmap is
        // returned as decoded.
        try {
            exifOrientation = new ExifInterface(new ByteArrayInputStream(data)).getAttributeInt("Orientation", 1);
        } catch (IOException ignored) {
        }
        Matrix matrix = new Matrix();
        switch (exifOrientation) {
            case 2:
                matrix.setScale(-1.0F, 1.0F);
                break;
            case 3:
                matrix.setRotate(180.0F);
                break;
            case 4:
                matrix.setScale(1.0F, -1.0F);
                break;
            case 5:
                matrix.setRotate(90.0F);
                matrix.postScale(-1.0F, 1.0F);
                break;
            case 6:
                matrix.setRotate(90.0F);
                break;
            case 7:
                matrix.setRotate(-90.0F);
                matrix.postScale(-1.0F, 1.0F);
                break;
            case 8:
                matrix.setRotate(-90.0F);
                break;
            default:
                return decoded;
        }
        Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        // createBitmap may return the same instance when nothing changes, so the source is
        // recycled only when a new bitmap was made.
        if (rotated != decoded) {
            decoded.recycle();
        }
        return rotated;
    }

    /**
     * Reads in 8 KiB steps and checks the interrupt flag on each step, so loadTask.cancel(true)
     * ends a long read. The limit is tested before writing, so exactly 12 MiB is accepted and one
     * byte more throws.
     */
    public static byte[] readBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (true) {
            int read = input.read(buffer);
            if (read == -1) {
                return output.toByteArray();
            }
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("Canceled");
            }
            if (output.size() + read > MAX_AVATAR_SOURCE_BYTES) {
                break;
            }
            output.write(buffer, 0, read);
        }
        throw new IOException("Image too large");
    }

    /**
     * Compares unsigned byte values with the string's chars; a negative offset or too few
     * remaining bytes gives false rather than an index error.
     */
    public static boolean matchesAscii(byte[] data, int offset, String text) {
        if (offset >= 0 && text.length() + offset <= data.length) {
            for (int index = 0; index < text.length(); index++) {
                if ((data[offset + index] & 0xff) != text.charAt(index)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final void onCleared() {
        // The listener is dropped first, so the notification inside reset reaches no one.
        listener = null;
        reset();
        executor.shutdownNow();
    }

    public final void reset() {
        // Raising generation first makes the number held by a running task stale before that task
        // is cancelled.
        generation++;
        if (loadTask != null) loadTask.cancel(true);
        loadTask = null;
        // Gives back the read grant persisted for the previous URI; a SecurityException, such as
        // when no grant is held, is ignored.
        if (resolver != null && !uriString.isEmpty()) {
            try {
                resolver.releasePersistableUriPermission(Uri.parse(uriString),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {
            }
        }
        resolver = null;
        uriString = source = mimeType = displayName = "";
        offsetX = offsetY = .5f;
        zoom = MIN_ZOOM;
        orientation = 0L;
        hasImage = false;
        bitmap = null;
        state = 1;
        notifyListener();
    }

    public final void notifyListener() {
        AccountActionRunnable currentListener = listener;
        if (currentListener != null) currentListener.run();
    }

    public final void load(ContentResolver inputResolver, Uri uri, String name, long selectedOrientation) {
        // reset runs before the new fields are set, so it releases the previous URI and not the
        // new one.
        reset();
        resolver = inputResolver;
        displayName = name;
        orientation = selectedOrientation;
        uriString = uri.toString();
        state = 2;
        // Captured after reset and passed to the task; any later reset or load raises generation
        // past this value.
        int requestGeneration = generation;
        // The listener sees state 2 before the task is queued.
        notifyListener();
        loadTask = executor.submit(new TaskRunnable2(this, inputResolver, uri, requestGeneration));
    }
}
