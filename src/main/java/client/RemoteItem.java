package client;

import android.os.IInterface;

public interface RemoteItem extends IInterface {
}
