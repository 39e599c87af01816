/*
 * Runs on the UI thread once DeleteThread has finished. It recomputes each group's byte total,
 * redraws every group and dismisses the delete progress dialog.
 */
package app.trash;

class DeleteFinisher implements Runnable {

    final DeleteThread thread;

    DeleteFinisher(DeleteThread dt) {
        thread = dt;
    }

    @Override
    public void run() {
        for (int i = 0; i < TrashFragment.TrashAdapter.getChildLists(thread.fragment.adapter).length; i++) {
            thread.fragment.adapter.updateGroupSize(i);
            // Expanding and then collapsing makes the list re-read the adapter, and each group
            // ends up collapsed.
            thread.fragment.listView.expandGroup(i);
            thread.fragment.listView.collapseGroup(i);
        }

        if (thread.fragment.dialog != null) {
            if (thread.fragment.dialog.isShowing()) {
                thread.fragment.dialog.dismiss();
            }
        }
    }
}
