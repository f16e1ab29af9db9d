package app.audio;

import com.pridenex.AppControlModule;

/**
 * Runnable that passes nightMode unchanged to AppControlModule.applyNightMode when run.
 */
public final class ModuleCommand implements Runnable {
    public final int nightMode;

    public ModuleCommand(int nightMode) {
        this.nightMode = nightMode;
    }

    @Override
    public final void run() {
        AppControlModule.applyNightMode(this.nightMode);
    }
}
