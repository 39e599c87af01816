package client;

public final class RemoteItemWrapper {
    private final RemoteItem remoteItem;

    public RemoteItemWrapper(RemoteItem remoteItem) {
        this.remoteItem = remoteItem;
    }
}
