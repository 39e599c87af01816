/*
 * Runs on the UI thread when a ScanTask completes. It empties every group and its checked flag,
 * loads task.results into groups 0 to n-1 and FileScanner.takeResults() into group n, then
 * dismisses the dialog.
 */
package app.trash;

import app.storage.FileScanner;

class ScanFinisher implements Runnable {

    final ScanTask task;

    ScanFinisher(ScanTask t) {
        task = t;
    }

    @Override
    public void run() {
        for (int i = 0; i < TrashFragment.TrashAdapter.getChildLists(task.fragment.adapter).length; i++) {
            TrashFragment.TrashAdapter.getChildLists(task.fragment.adapter)[i].clear();
            TrashFragment.TrashAdapter.getGroupChecked(task.fragment.adapter)[i] = false;
        }
        for (int i = 0; i < task.results.length; i++) {
            task.fragment.updateGroup(i, task.results[i]);
        }
        // For example, three results fill groups 0 to 2, and this list goes to group 3.
        task.fragment.updateGroup(task.results.length, FileScanner.takeResults());

        if (task.fragment.dialog != null) {
            if (task.fragment.dialog.isShowing()) {
                task.fragment.dialog.dismiss();
            }
        }
    }
}
