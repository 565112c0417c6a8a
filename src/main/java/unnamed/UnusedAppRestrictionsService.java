/*
 * Declares a Binder interface with a single call, setCallback, plus an abstract Stub that a
 * service extends to receive that call from other processes. The Stub registers itself under the
 * interface descriptor and answers descriptor queries. For the first call code, it checks the
 * caller's descriptor and wraps the passed binder as a callback before invoking setCallback.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportCallback;

public interface UnusedAppRestrictionsService extends IInterface {
    void setCallback(IUnusedAppRestrictionsBackportCallback callback);

    abstract class Stub extends Binder implements UnusedAppRestrictionsService {

        public Stub() {
            attachInterface(this, "androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != IBinder.FIRST_CALL_TRANSACTION) {
                if (code != IBinder.INTERFACE_TRANSACTION) {
                    // Codes other than the first call and the descriptor query go to Binder's
                    // default handling, which returns false for unknown codes.
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString("androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportService");
                return true;
            } else {
                // Throws SecurityException if the parcel was written for a different descriptor.
                data.enforceInterface("androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportService");
                setCallback(IUnusedAppRestrictionsBackportCallback.Stub.asInterface(data.readStrongBinder()));
                return true;
            }
        }
    }
}
