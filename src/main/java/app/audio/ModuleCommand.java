package app.audio;

import com.pridenex.AppControlModule;

/**
 * Runnable that passes commandId unchanged to AppControlModule.applyNightMode when run.
 */
public final class ModuleCommand implements Runnable {
    public final int commandId;

    public ModuleCommand(int commandId) {
        this.commandId = commandId;
    }

    @Override
    public final void run() {
        AppControlModule.applyNightMode(this.commandId);
    }
}
