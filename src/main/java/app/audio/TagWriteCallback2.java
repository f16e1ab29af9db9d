package app.audio;

import com.facebook.react.bridge.Promise;
import com.pridenex.TagWriterModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Handler for the list of write results. It passes the captured tags, files and promise, together
 * with that list, to TagWriterModule.onWriteResult and returns that method's result.
 */
public final class TagWriteCallback2 implements Function1 {
    public final TagWriterModule module;
    public final HashMap tags;
    public final ArrayList files;
    public final Promise promise;

    public TagWriteCallback2(TagWriterModule tagWriterModule, HashMap hashMap, ArrayList arrayList, Promise promise) {
        this.module = tagWriterModule;
        this.tags = hashMap;
        this.files = arrayList;
        this.promise = promise;
    }

    @Override
    public final Object invoke(Object obj) {
        Promise promise = this.promise;
        // The argument must be a List, or this cast throws ClassCastException.
        List list = (List) obj;
        TagWriterModule tagWriterModule = this.module;
        HashMap hashMap = this.tags;
        ArrayList arrayList = this.files;
        return TagWriterModule.onWriteResult(tagWriterModule, hashMap, arrayList, promise, list);
    }
}
