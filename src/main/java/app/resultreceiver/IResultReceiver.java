/*
 * Carries an integer result code and an optional Bundle across a Binder boundary as one one-way
 * call. Stub is the receiving side: onTransact unpacks the parcel and calls the subclass's
 * onReceiveResult. asInterface gives callers either that local object or a Proxy that packs the
 * same call into a parcel. Both sides depend on one layout: interface token, result code, a 1/0
 * presence flag, then the Bundle.
 */
package app.resultreceiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IResultReceiver extends IInterface {
  void onReceiveResult(int resultCode, Bundle resultData) throws RemoteException;

  public abstract static class Stub extends Binder implements IResultReceiver {
    public Stub() {
      // Registering the descriptor here is what lets queryLocalInterface in asInterface return
      // this object directly when caller and receiver share a process.
      this.attachInterface(this, "android.support.v4.os.IResultReceiver");
    }

    public static IResultReceiver getDefaultImpl() {
      return Proxy.defaultImpl;
    }

    public static IResultReceiver asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      } else {
        IInterface localInterface = binder.queryLocalInterface("android.support.v4.os.IResultReceiver");
        // Any binder without a matching local interface is wrapped in a new Proxy on every call.
        return localInterface instanceof IResultReceiver ? (IResultReceiver)localInterface : new Proxy(binder);
      }
    }

    public IBinder asBinder() {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // FIRST_CALL_TRANSACTION is the only method code; INTERFACE_TRANSACTION answers a descriptor
      // query, and every other code falls to Binder's default handling.
      if (code != FIRST_CALL_TRANSACTION) {
        if (code != INTERFACE_TRANSACTION) {
          return super.onTransact(code, data, reply, flags);
        } else {
          reply.writeString("android.support.v4.os.IResultReceiver");
          return true;
        }
      } else {
        data.enforceInterface("android.support.v4.os.IResultReceiver");
        int resultCode = data.readInt();
        Bundle resultData;
        // Reads the presence flag that Proxy writes: 0 means the sender passed a null Bundle, so
        // no Bundle bytes follow.
        if (data.readInt() != 0) {
          resultData = Bundle.CREATOR.createFromParcel(data);
        } else {
          resultData = null;
        }

        this.onReceiveResult(resultCode, resultData);
        return true;
      }
    }

    private static class Proxy implements IResultReceiver {
      // Fallback used when the remote transaction is not handled
      public static IResultReceiver defaultImpl;
      private IBinder binder;

      Proxy(IBinder binder) {
        this.binder = binder;
      }

      public IBinder asBinder() {
        return this.binder;
      }

      public void onReceiveResult(int resultCode, Bundle resultData) throws RemoteException {
        Parcel parcel = Parcel.obtain();

        try {
          // The write order here must match the read order in Stub.onTransact, or the receiver
          // would misread the fields.
          parcel.writeInterfaceToken("android.support.v4.os.IResultReceiver");
          parcel.writeInt(resultCode);
          if (resultData != null) {
            parcel.writeInt(1);
            resultData.writeToParcel(parcel, 0);
          } else {
            parcel.writeInt(0);
          }

          // FLAG_ONEWAY makes the call one-way, so there is no reply parcel and the caller does not
          // wait. If transact returns false and a default implementation is set, the result goes
          // to it locally instead.
          if (!this.binder.transact(IBinder.FIRST_CALL_TRANSACTION, parcel, null, IBinder.FLAG_ONEWAY) && Stub.getDefaultImpl() != null) {
            Stub.getDefaultImpl().onReceiveResult(resultCode, resultData);
          }

        } finally {
          // Recycling in finally returns the parcel to the pool even when transact throws.
          parcel.recycle();
        }
      }
    }
  }
}
