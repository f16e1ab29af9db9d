package app.audio;

import android.app.Activity;

import com.pridenex.TagWriterModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Carries a tag-write request to TagWriterModule.runTagWrite, so the write happens on whichever
 * thread or executor runs this task.
 */
public final class TagWriteTask implements Runnable {
    public final TagWriterModule module;
    public final Object list;
    public final Activity activity;
    public final TagWriteCallback2 callback;
    public final ArrayList files;
    public final HashMap tags;

    public TagWriteTask(TagWriterModule tagWriterModule, List list, Activity activity, TagWriteCallback2 tagWriteCallback, ArrayList arrayList, HashMap hashMap) {
        this.module = tagWriterModule;
        this.list = list;
        this.activity = activity;
        this.callback = tagWriteCallback;
        this.files = arrayList;
        this.tags = hashMap;
    }

    @Override
    public final void run() {
        ArrayList arrayList = this.files;
        HashMap hashMap = this.tags;
        // The list field is typed Object, but the cast always succeeds because the constructor
        // accepts only a List.
        TagWriterModule.runTagWrite(this.module, (List) this.list, this.activity, this.callback, arrayList, hashMap);
    }
}
