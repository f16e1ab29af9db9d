/*
 * Adapts a Kotlin one-argument function to TagWriterModule: invoke passes the results it receives,
 * along with the module, tags, files and promise captured at construction, to the static
 * onWriteResult.
 */
package app.audio;

import com.facebook.react.bridge.Promise;
import com.pridenex.TagWriterModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final class TagWriteCallback implements Function1 {
    public final TagWriterModule module;
    public final HashMap tags;
    public final ArrayList files;
    public final Promise promise;

    public TagWriteCallback(TagWriterModule module, HashMap tags, ArrayList files, Promise promise) {
        this.module = module;
        this.tags = tags;
        this.files = files;
        this.promise = promise;
    }

    @Override
    public final Object invoke(Object results) {
        // The raw argument is cast to List, so a non-null non-list value throws
        // ClassCastException; onWriteResult's return value becomes invoke's result.
        return TagWriterModule.onWriteResult(this.module, this.tags, this.files, this.promise, (List) results);
    }
}
