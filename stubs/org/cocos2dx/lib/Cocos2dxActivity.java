// Stand-in for the Cocos2d-x engine's activity, which no registry serves: only the member that this
// project calls. Its GL thread is a single thread that runs each runnable in order.
package org.cocos2dx.lib;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {

    private final ExecutorService glThread = Executors.newSingleThreadExecutor();

    public void runOnGLThread(Runnable runnable) {
        // An executor thread, unlike Cocos2d-x's GL render thread.
        glThread.execute(runnable);
    }
}
