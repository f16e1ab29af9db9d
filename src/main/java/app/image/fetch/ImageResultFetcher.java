package app.image.fetch;

import drawable.VectorCompatDrawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;

import app.image.ImageUtils;

import coroutines.Continuation;

import graphics.StringSplitter;

import io.buffer.DataBuffer;

import options.ImageOptions;

import source.ImageSource;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Behaviour depends on type: 0 wraps a Bitmap, 1 copies a ByteBuffer into an image source, and any
 * other value treats data as a Drawable.
 */
public final class ImageResultFetcher implements Fetcher {
    public final int type;

    public final Object data;

    public final ImageOptions options;

    public ImageResultFetcher(Object data, ImageOptions options, int type) {
        this.type = type;
        this.data = data;
        this.options = options;
    }

    @Override // app.image.fetch.Fetcher
    public final Object fetch(Continuation continuation) {
        int type = this.type;
        ImageOptions options = this.options;
        Object data = this.data;
        switch (type) {
            case 0:
                // data must be a Bitmap for type 0; any other object fails here with
                // ClassCastException.
                return new DrawableResult(new BitmapDrawable(options.context.getResources(), (Bitmap) data), false, 2);
            case 1:
                // The buffer's position is reset to 0 afterwards, not to wherever it stood before
                // the copy, and this happens even if the copy throws.
                ByteBuffer buffer = (ByteBuffer) data;
                DataBuffer dataBuffer;
                try {
                    dataBuffer = new DataBuffer();
                    dataBuffer.write(buffer);
                } finally {
                    // Rewind so the caller's buffer can be read again
                    ((Buffer) buffer).position(0);
                }
                Context context = options.context;
                return new SourceResult(new ImageSource(dataBuffer, null), null, 2);
            default:
                Drawable drawable = (Drawable) data;
                Bitmap.Config[] configs = ImageUtils.supportedConfigs;
                // Only these two vector types are rasterized; every other drawable is passed
                // through unchanged.
                boolean isVector = drawable instanceof VectorDrawable || drawable instanceof VectorCompatDrawable;
                // Vector drawables are rasterized into a bitmap drawable
                if (isVector) {
                    Bitmap bitmap = StringSplitter.toBitmap(drawable, options.config, options.size, options.scale, options.allowInexactSize);
                    drawable = new BitmapDrawable(options.context.getResources(), bitmap);
                }
                // The flag records whether the drawable returned is a rasterized copy of a vector.
                return new DrawableResult(drawable, isVector, 2);
        }
    }
}
