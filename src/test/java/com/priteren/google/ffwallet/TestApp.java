package com.priteren.google.ffwallet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;

/**
 * Test-only Application (robolectric.properties) around the app's own: it does the part of the
 * start that Android (ART) does and Robolectric leaves out.
 * - Android creates the manifest's content providers before the Application's onCreate;
 *   Robolectric does not, so Firebase's init provider is created here.
 * - Fresco's native libraries and native memory chunks exist only on Android: SoLoader runs in
 *   test mode and, after the app's own Fresco.initialize, the image pipeline is set up again on
 *   Java heap memory with native code off.
 */
public class TestApp extends MainApplication {
    @Override
    public void onCreate() {
        getContentResolver().acquireContentProviderClient(
                "com.outblaze.google.stargirlrun.firebaseinitprovider").close();
        SoLoader.setInTestMode();
        super.onCreate();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build());
    }
}
