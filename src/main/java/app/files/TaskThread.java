package app.files;

/**
 * Runs prepare, execute and finish in that order on this thread; an exception in one skips the
 * rest.
 */
public abstract class TaskThread extends Thread {
   public abstract void onTaskPrepare();

   public abstract void onTaskExecute();

   public abstract void onTaskFinish();

   public void run() {
      this.onTaskPrepare();
      this.onTaskExecute();
      this.onTaskFinish();
   }
}
