/*
 * Posted by DeleteThread to the UI thread to show the deleted count and that count as a percent of
 * total, so 2 of 8 shows 25.
 */
package app.trash;

class DeleteProgressUpdater implements Runnable {

    final DeleteThread thread;

    DeleteProgressUpdater(DeleteThread dt) {
        thread = dt;
    }

    @Override
    public void run() {
        if (thread.fragment.progressBar != null) {
            thread.fragment.progressBar.setSuffix(String.valueOf(thread.deletedCount));
            thread.fragment.progressBar.setProgress(thread.deletedCount * 100 / thread.fragment.total);
        }
    }
}
