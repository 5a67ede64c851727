/*
 * Manages the folder at Constants' parent path by counting its entries, summing their sizes in
 * megabytes, and deleting either stray or undersized files or everything. Deletions run on a new
 * thread, so the calls return before any file is removed. The lazily created singleton starts a
 * prune as soon as it is built.
 */
package jp.renvomex.recoris.managers;

import android.util.Log;

import java.io.File;

import jp.renvomex.recoris.utilities.Constants;

public class FileManager {
   private static FileManager instance;
   private static final String TAG = FileManager.class.getSimpleName();

   /**
    * The first getInstance call therefore also starts a background prune.
    */
   private FileManager() {
      removeOldFiles();
   }

   public static FileManager getInstance() {
      if (instance == null) {
         instance = new FileManager();
      }
      return instance;
   }

   private static double getFileSizeMegaBytes(File file) {
      // Divides the byte count by 1048576, so a 524288-byte file counts as 0.5 MB.
      return (double) file.length() / (1024 * 1024);
   }

   public int getNumberOfFiles() {
      File dir = new File(Constants.Companion.getKParentPath());
      // listFiles gives null when the path is not a directory or cannot be read, so both cases
      // report zero.
      if (!dir.exists() || dir.listFiles() == null) {
         return 0;
      }
      return dir.listFiles().length;
   }

   public double getTotalInMB() {
      double size = 0;
      File dir = new File(Constants.Companion.getKParentPath());
      if (dir.exists() && dir.listFiles() != null) {
         for (File file : dir.listFiles()) {
            size += getFileSizeMegaBytes(file);
         }
      }
      return size;
   }

   public void removeOldFiles() {
      Log.e(TAG, "removeOldFiles");
      new Thread(() -> {
         File dir = new File(Constants.Companion.getKParentPath());
         if (dir.exists() && dir.listFiles() != null) {
            for (File file : dir.listFiles()) {
               double size = getFileSizeMegaBytes(file);
               // Only files whose name contains ".m4a" and whose size is at least kMinSizeFile
               // megabytes survive.
               if (!file.getName().contains(".m4a") || size < Constants.kMinSizeFile) {
                  file.delete();
                  Log.e(TAG, "-> Deleted file: " + file.getAbsolutePath());
               }
            }
         }
      }).start();
   }

   public void removeAllFiles() {
      Log.e(TAG, "removeAllFiles");
      new Thread(() -> {
         File dir = new File(Constants.Companion.getKParentPath());
         if (dir.exists() && dir.listFiles() != null) {
            for (File file : dir.listFiles()) {
               file.delete();
               Log.e(TAG, "-> Deleted file: " + file.getAbsolutePath());
            }
         }
      }).start();
   }
}
