/*
 * Turns image data already held in memory into a fetch result, with type choosing how data is
 * read. Type 0 wraps a Bitmap as a drawable, 1 copies a ByteBuffer into an okio buffer for
 * decoding, and any other value treats data as a Drawable, rasterizing vector drawables. Every
 * result reports DataSource.MEMORY.
 */
package app.image.fetch;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;

import app.image.ImageUtilsKt;

import coil.decode.DataSource;
import coil.decode.ImageSources;
import coil.fetch.DrawableResult;
import coil.fetch.SourceResult;
import coil.request.Options;
import coil.util.DrawableUtils;

import kotlin.coroutines.Continuation;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class ImageResultFetcher implements Fetcher {
    /**
     * Must match data's runtime class for the chosen case, or the cast in fetch throws
     * ClassCastException.
     */
    public final int type;

    public final Object data;

    public final Options options;

    public ImageResultFetcher(Object data, Options options, int type) {
        this.type = type;
        this.data = data;
        this.options = options;
    }

    @Override // app.image.fetch.Fetcher
    public final Object fetch(Continuation continuation) {
        switch (type) {
            case 0:
                // Uses the context's resources so the bitmap gets that display density, and false
                // marks it as not sampled.
                return new DrawableResult(new BitmapDrawable(options.getContext().getResources(), (Bitmap) data), false, DataSource.MEMORY);
            case 1:
                ByteBuffer buffer = (ByteBuffer) data;
                okio.Buffer dataBuffer;
                try {
                    dataBuffer = new okio.Buffer();
                    // Copies the bytes from position to limit, which moves the caller's position
                    // to its limit.
                    dataBuffer.write(buffer);
                } catch (java.io.IOException e) {
                    // okio declares it for channels; an in-memory buffer does not throw it.
                    throw new java.io.UncheckedIOException(e);
                } finally {
                    // Rewind so the caller's buffer can be read again
                    ((Buffer) buffer).position(0);
                }
                // Position is now 0, not its earlier value, so a later read starts from the first
                // byte.
                Context context = options.getContext();
                // The null MIME type leaves the format to be found from the bytes.
                return new SourceResult(ImageSources.create(dataBuffer, context), null, DataSource.MEMORY);
            default:
                Drawable drawable = (Drawable) data;
                Bitmap.Config[] configs = ImageUtilsKt.getSupportedConfigs();
                boolean isVector = drawable instanceof VectorDrawable || drawable instanceof VectorDrawableCompat;
                // Vector drawables are rasterized into a bitmap drawable
                if (isVector) {
                    // Draws the vector at the request's config, size and scale, for example a 24dp
                    // icon into a bitmap sized for the requested size.
                    Bitmap bitmap = DrawableUtils.INSTANCE.convertToBitmap(drawable, options.getConfig(), options.getSize(), options.getScale(), options.getAllowInexactSize());
                    drawable = new BitmapDrawable(options.getContext().getResources(), bitmap);
                }
                // The flag is true only for rasterized vectors, and other drawables are returned
                // unchanged.
                return new DrawableResult(drawable, isVector, DataSource.MEMORY);
        }
    }
}
