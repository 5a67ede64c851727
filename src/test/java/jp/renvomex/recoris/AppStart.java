package jp.renvomex.recoris;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import example.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.renvomex.recoris.screens.business.MainActivity;

/**
 * Starts the app in its host, Robolectric, with the backend stand-in running, as a phone's user
 * does from the launcher: `mvn test -Dtest=AppStart`. It saves a picture of the screen the app
 * reaches by itself and prints the picture's path and the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
   @Test
   public void start() throws Exception {
      BackendServer backend = BackendServer.start();
      try {
         AppHost host = new AppHost();
         MainActivity activity = host.launch().get();
         // Two seconds lets the app settle on the screen it reaches by itself before the picture
         // is taken.
         host.advance(2000);

         View screen = activity.getWindow().getDecorView();
         // The decor view must be laid out by now, because a zero width or height makes
         // createBitmap throw.
         Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
         screen.draw(new Canvas(bitmap));
         File picture = new File("target/app-start.png").getAbsoluteFile();
         try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
         }
         System.out.println("Screen: " + picture);
         System.out.println("Texts: " + AppHost.texts(screen));
      } finally {
         backend.stop();
      }
   }
}
