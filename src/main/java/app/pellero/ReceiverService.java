/*
 * Binder interface with one call, handleBundle, in the Stub/Proxy shape used for AIDL. asInterface
 * returns the local implementation when the binder lives in this process; otherwise it wraps the
 * binder in a Proxy that writes the Bundle into a Parcel and sends transaction code 1 to the
 * remote side.
 */
package app.pellero;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ReceiverService extends IInterface {

	int handleBundle(Bundle bundle) throws RemoteException;

	abstract class Stub extends Binder implements ReceiverService {
		public static ReceiverService asInterface(IBinder iBinder) {

			if (iBinder == null) {
				return null;
			}

			// The descriptor must match the one the service registered, and the one the proxy
			// writes as its interface token.
			IInterface anInterface = iBinder.queryLocalInterface("com.facebook.ppml.receiver.IReceiverService");

			if ((anInterface != null) && (anInterface instanceof ReceiverService)) {
				return (ReceiverService) anInterface;
			}

			return new Proxy(iBinder);
		}

		public static ReceiverService getDefaultImpl() {
			return Proxy.defaultImpl;
		}

		private static class Proxy implements ReceiverService {
			/**
			 * Fallback used when the remote transact returns false; null until assigned.
			 */
			public static ReceiverService defaultImpl;

			private IBinder remote;
			Proxy(IBinder iBinder) {
				this.remote = iBinder;
			}

			public IBinder asBinder() {
				return this.remote;
			}

			public int handleBundle(Bundle bundle) throws RemoteException {
				Parcel parcel1 = Parcel.obtain();
				Parcel parcel2 = Parcel.obtain();

				try {
					parcel1.writeInterfaceToken("com.facebook.ppml.receiver.IReceiverService");

					// A leading 1 or 0 marks whether a Bundle follows, so the receiver can tell
					// null apart from an empty bundle.
					if (bundle != null) {
						parcel1.writeInt(1);
						bundle.writeToParcel(parcel1, 0);
					} else {
						parcel1.writeInt(0);
					}

					boolean b = this.remote.transact(1, parcel1, parcel2, 0);
					if (!b && getDefaultImpl() != null) {
						return getDefaultImpl().handleBundle(bundle);
					}

					// Rethrows any exception the remote side wrote before the int result is read.
					parcel2.readException();
					return parcel2.readInt();

				}
				finally {
					// Both parcels go back to the pool on every path, including thrown exceptions.
					parcel2.recycle();
					parcel1.recycle();
				}
			}
		}
	}
}
