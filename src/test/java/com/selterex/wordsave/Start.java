package com.selterex.wordsave;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.LocalDocumentsProvider;
import stubs.TranscriptionServer;

/**
 * The start (see README): launches MainActivity under Robolectric with the stand-ins, serving the
 * folder named by -Dfolder to the pickers and pointing the server setting at the server stand-in,
 * saves target/screen.png and prints the status line.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        LocalDocumentsProvider.serve(new File(System.getProperty("folder", ".")).getAbsoluteFile());
        TranscriptionServer server = new TranscriptionServer("YOUR_SHARED_SECRET");
        Prefs.setServerUrl(RuntimeEnvironment.getApplication(), server.url());
        MainActivity a = AppDriver.launch();

        View screen = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println(AppDriver.status(a));
        server.close();
    }
}
