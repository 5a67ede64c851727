/*
 * Checks the cleanup FileManager does on first use and when asked, in the folder at Constants'
 * kParentPath. A non-m4a file and a 5242-byte m4a are expected to be deleted, a 5243-byte m4a is
 * expected to be kept and counted, and removeAllFiles is expected to bring the count to zero.
 */
package jp.renvomex.recoris.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.renvomex.recoris.AppHost;
import jp.renvomex.recoris.utilities.Constants;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

   /**
    * Writes a file of the given number of zero bytes, so cases differ only by name and size.
    */
   private static File write(File dir, String name, int bytes) throws IOException {
      File file = new File(dir, name);
      Files.write(file.toPath(), new byte[bytes]);
      return file;
   }

   @Test
   public void startRemovesOldFilesAndRemoveAllFilesEmptiesTheFolder() throws IOException {
      AppHost host = new AppHost();
      File dir = new File(Constants.Companion.getKParentPath());
      dir.mkdirs();
      File notes = write(dir, "notes.txt", 10240);
      File tooShort = write(dir, "1_2_1500000000000.m4a", 5242);
      File segment = write(dir, "1_2_1500000001000.m4a", 5243);

      FileManager files = FileManager.getInstance();
      assertTrue(host.await(() -> !notes.exists() && !tooShort.exists(), 2000));
      host.advance(200);
      assertTrue(segment.exists());
      assertEquals(1, files.getNumberOfFiles());

      files.removeAllFiles();
      assertTrue(host.await(() -> files.getNumberOfFiles() == 0, 2000));
   }
}
