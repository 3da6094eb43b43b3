/*
 * Defines the binder contract of Play's billing service and the plumbing on both sides of it. A
 * caller gets a Proxy from asInterface, which flattens the request Bundle into a Parcel and
 * transacts. On the service side, Stub.onTransact reads the Bundle back, calls the implementation
 * and writes the result. Both sides mark a null Bundle with an int 0 and a present one with 1
 * followed by its contents, so their reads and writes must stay in the same order.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Play's in-app billing (version 2) binder interface, written as aidl generates it from
 * IMarketBillingService.aidl: one call, sendBillingRequest.
 */
public interface IMarketBillingService extends IInterface {

	public Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

	public static abstract class Stub extends Binder implements IMarketBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
		static final int TRANSACTION_sendBillingRequest = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns the object itself when the binder lives in this process, since
		 * queryLocalInterface finds the descriptor that the constructor attached; only a remote
		 * binder is wrapped in a Proxy; null in gives null out.
		 */
		public static IMarketBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IMarketBillingService) {
				return (IMarketBillingService) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// INTERFACE_TRANSACTION lets a caller ask which interface this binder implements.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_sendBillingRequest:
				// Checks the token that the Proxy wrote with writeInterfaceToken; a mismatch
				// throws before any argument is read.
				data.enforceInterface(DESCRIPTOR);
				Bundle arg = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
				Bundle result = this.sendBillingRequest(arg);
				// The status is written first because the Proxy's readException reads it before
				// the flag.
				reply.writeNoException();
				if (result != null) {
					reply.writeInt(1);
					result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IMarketBillingService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public Bundle sendBillingRequest(Bundle bundle) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (bundle != null) {
						data.writeInt(1);
						bundle.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_sendBillingRequest, data, reply, 0);
					// Rethrows here an exception that the remote side reported, before the result
					// is read.
					reply.readException();
					return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
