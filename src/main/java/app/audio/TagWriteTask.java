/*
 * Packages the arguments of one tag-writing request so the request can be handed to an executor as
 * a Runnable, then forwards them, in constructor order, to TagWriterModule.runTagWrite.
 */
package app.audio;

import android.app.Activity;

import com.pridenex.TagWriterModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class TagWriteTask implements Runnable {
    public final TagWriterModule module;
    public final List needGrant;
    public final Activity activity;
    public final TagWriteCallback callback;
    public final ArrayList files;
    public final HashMap tags;

    public TagWriteTask(TagWriterModule module, List needGrant, Activity activity, TagWriteCallback callback, ArrayList files, HashMap tags) {
        this.module = module;
        this.needGrant = needGrant;
        this.activity = activity;
        this.callback = callback;
        this.files = files;
        this.tags = tags;
    }

    @Override
    public final void run() {
        // Every argument is read from a final field set once in the constructor, so the call sees
        // exactly the values captured when the task was built.
        TagWriterModule.runTagWrite(this.module, this.needGrant, this.activity, this.callback, this.files, this.tags);
    }
}
