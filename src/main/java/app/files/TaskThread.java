/*
 * Runs prepare, then execute, then finish, in that order, on its own thread.
 */
package app.files;

public abstract class TaskThread extends Thread {
   public abstract void prepare();

   public abstract void execute();

   public abstract void finish();

   public void run() {
      this.prepare();
      this.execute();
      this.finish();
   }
}
