/*
 * Runs on its own thread to index a directory tree breadth-first into a private SQLite database
 * named after the root, recording each entry's absolute path and length in table LIST. Each run
 * deletes and rebuilds the database inside one transaction and reports the running entry count
 * through abstract callbacks. Clearing running stops the walk. Only a run that was not stopped
 * commits, stamps CVersion with the finish time and calls onIndexComplete.
 */
package app.files;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class FileIndexer extends Thread {
   Context context;
   String databaseName;
   List pending;
   int count;
   public volatile boolean running;

   public FileIndexer(Context ctx, File root) {
      super();
      this.count = 0;
      this.context = ctx;
      // A root named Download gives the database onestorageDownload, and roots with the same last
      // name share one database.
      this.databaseName = "onestorage" + root.getName();
      this.pending = new ArrayList();
      this.pending.add(root);
   }

   public abstract void onIndexStart();

   public abstract void onIndexProgress(int progress);

   public abstract void onIndexComplete();

   public synchronized SQLiteDatabase openDatabase(Context ctx) {
      SQLiteDatabase db = ctx.openOrCreateDatabase(this.databaseName, Context.MODE_PRIVATE, null);
      db.execSQL("CREATE TABLE IF NOT EXISTS LIST(_data BLOB,_size INTEGER)");
      db.execSQL("CREATE TABLE IF NOT EXISTS CVersion(_id int, _time INTEGER)");
      // Each call adds a CVersion row with _id 0 and _time -1; run deletes the database first, so
      // within a run there is one such row until it gets the finish time.
      db.execSQL("insert into CVersion(_id, _time) values(0,-1)");
      return db;
   }

   public void run() {
      this.onIndexStart();
      this.count = 0;
      // running is set here, so clearing it before the thread starts does not stop the run.
      this.running = true;
      if(this.pending != null && this.pending.size() > 0) {
         this.context.deleteDatabase(this.databaseName);
         SQLiteDatabase db = this.openDatabase(this.context);
         db.beginTransaction();

         do {
            // Taking from the front and appending subdirectories at the back gives breadth-first
            // order.
            File dir = (File)this.pending.get(0);
            this.pending.remove(0);
            File[] children = dir.listFiles();
            if(children != null && children.length != 0) {
               int length = children.length;

               for(int idx = 0; idx < length; ++idx) {
                  File f = children[idx];
                  if(f.isDirectory()) {
                     this.pending.add(f);
                  }

                  // Directories are recorded as well as files, and each one adds to count.
                  db.execSQL("insert into LIST(_data, _size) values(?,?)", new Object[]{f.getAbsolutePath(), Long.valueOf(f.length())});
                  ++this.count;
               }
            }

            this.onIndexProgress(this.count);
         } while(this.pending.size() > 0 && this.running);

         if(this.running) {
            db.setTransactionSuccessful();
            db.endTransaction();
            db.execSQL("UPDATE CVersion SET _time = " + System.currentTimeMillis() + " WHERE _id = 0");
         } else {
            // A stopped run ends its transaction unmarked, so the entries it added are rolled back.
            db.endTransaction();
         }

         db.close();
      }

      if(this.running) {
         this.onIndexComplete();
      }

   }
}
