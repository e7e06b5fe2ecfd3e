package jp.co.melvinor.gyakusai6en;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Callback through which the licensing service hands back its answer. */
public interface ILicenseResultListener extends IInterface {
	/** Receives the server's response code and the signed answer with its signature. */
	void verifyLicense(final int responseCode, final String signedData, final String signature)
			throws RemoteException;

	/** Binder stub for ILicenseResultListener. */
	abstract class ILicenseResultListenerStub extends Binder implements ILicenseResultListener {
		/** Binder interface transaction code for verifyLicense. */
		static final int TRANSACTION_verifyLicense = IBinder.FIRST_CALL_TRANSACTION;

		/** Must equal the descriptor the licensing service expects for its listener. */
		private static final String DESCRIPTOR = "com.android.vending.licensing.ILicenseResultListener";

		/**
		 * attachInterface lets queryLocalInterface find this object, so calls within the process
		 * skip the proxy.
		 */
		public ILicenseResultListenerStub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Retrieves the ILicenseResultListener implementation from given binder.
		 *
		 * @param binder Binder to create listener interface from.
		 * @return ILicenseResultListener implementation, or null for a null binder.
		 */
		public static ILicenseResultListener asInterface(final IBinder binder) {
			if (binder == null) {
				return null;
			}

			// A listener in the same process is returned directly, with no parceling.
			final IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
			if (iinterface != null && iinterface instanceof ILicenseResultListener) {
				return (ILicenseResultListener)iinterface;
			}
			return new ILicenseResultListenerProxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
				throws RemoteException {
			switch (code) {
			// Answers the binder's descriptor query.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_verifyLicense: {
				// Read in the order the proxy writes: interface token, int code, signed data,
				// signature.
				data.enforceInterface(DESCRIPTOR);
				final int responseCode = data.readInt();
				final String signedData = data.readString();
				final String signature = data.readString();
				verifyLicense(responseCode, signedData, signature);
				return true;
			}
			default:
				break;
			}
			// Other codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Provides proxy access to a remote listener implementation.
		 */
		private static final class ILicenseResultListenerProxy implements ILicenseResultListener {
			private IBinder remote;

			ILicenseResultListenerProxy(final IBinder binder) {
				this.remote = binder;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

			@Override
			public final void verifyLicense(final int responseCode, final String signedData,
					final String signature) throws RemoteException {
				final Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(responseCode);
					data.writeString(signedData);
					data.writeString(signature);
					// One-way like checkLicense: the answer needs no reply.
					this.remote.transact(TRANSACTION_verifyLicense, data, null, FLAG_ONEWAY);
				} finally {
					// Recycled even when transact throws.
					data.recycle();
				}
			}
		}
	}
}
