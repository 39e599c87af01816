/*
 * Deletes every checked item on its own thread and removes each one from its group list, posting a
 * progress update after each item it visits. When it is done, and not cancelled or detached, it
 * posts DeleteFinisher. It reads the fragment's adapter lists and the cancelled flag, which
 * startClean sets before starting it.
 */
package app.trash;

class DeleteThread extends Thread {

    final TrashFragment fragment;
    int deletedCount = 0;

    DeleteThread(TrashFragment t) {
        fragment = t;

    }

    @Override
    public void run() {
        for (int i = 0; i < TrashFragment.TrashAdapter.getChildLists(fragment.adapter).length; i++) {
            if (fragment.cancelled) {
                break;
            }
            // Walks backward so that remove(j) only shifts items that have already been visited.
            for (int j = TrashFragment.TrashAdapter.getChildLists(fragment.adapter)[i].size() - 1; j >= 0; j--) {
                if (fragment.cancelled) {
                    break;
                }
                if (((TrashFragment.TrashItem) TrashFragment.TrashAdapter.getChildLists(fragment.adapter)[i].get(j)).checked) {
                    deletedCount++;
                    fragment.deleteFile(((TrashFragment.TrashItem) TrashFragment.TrashAdapter.getChildLists(fragment.adapter)[i].get(j)).path);
                    // The entry is removed whatever deleteFile returns.
                    TrashFragment.TrashAdapter.getChildLists(fragment.adapter)[i].remove(j);
                }

                if (fragment.getActivity() != null) {
                    fragment.getActivity().runOnUiThread(new DeleteProgressUpdater(this));
                }

            }
        }
        // After a cancel no finisher runs, because the activity is already finishing.
        // Nor when the fragment has left its activity.
        if (!fragment.cancelled && fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new DeleteFinisher(this));
        }

    }

}
