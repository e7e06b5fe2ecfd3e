/*
 * Defines the Binder contract for one license check and both of its ends. A service subclasses the
 * stub to receive calls, and clients get the private proxy from asInterface to send them. The
 * proxy packs a nonce, a package name and a listener binder into a Parcel under the interface
 * descriptor. The stub checks that descriptor, reads the three values back in the same order and
 * calls checkLicense. The call is one-way, so its outcome arrives only through the listener.
 */
package jp.co.melvinor.gyakusai6en;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Provides application interface to Android Market Licensing service. */
public interface ILicensingService extends IInterface {
	/** Checks if the user should have access to the app. */
	void checkLicense(final long nonce, final String packageName, final ILicenseResultListener listener)
			throws RemoteException;

	/** Binder stub for ILicensingService. */
	abstract class ILicensingServiceStub extends Binder implements ILicensingService {
		/** Binder interface transaction code for checkLicense. */
		static final int TRANSACTION_checkLicense = IBinder.FIRST_CALL_TRANSACTION;

		/**
		 * Both sides must use the same value: the proxy writes it as the interface token, and
		 * enforceInterface in onTransact rejects any parcel whose token differs.
		 */
		private static final String DESCRIPTOR = "com.android.vending.licensing.ILicensingService";

		public ILicensingServiceStub() {
			// Registering the descriptor lets queryLocalInterface in asInterface return this same
			// object when caller and service share a process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Retrieves the default ILicensingService implementation from given
		 * binder.
		 *
		 * @param binder Binder to create service interface from.
		 * @return ILicensingService implementation.
		 */
		public static ILicensingService asInterface(final IBinder binder) {
			if (binder == null) {
				return null;
			}

			// A non-null local interface means the binder lives in this process, so it is used
			// directly with no marshalling; otherwise every call goes through a proxy.
			final IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
			if (iinterface != null && iinterface instanceof ILicensingService) {
				return (ILicensingService)iinterface;
			}
			return new ILicensingServiceProxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Fields are read in the exact order the proxy writes them: long, string, then
			// listener binder. Changing one side alone corrupts every later field.
			case TRANSACTION_checkLicense: {
				data.enforceInterface(DESCRIPTOR);
				final long nonce = data.readLong();
				final String packageName = data.readString();
				final ILicenseResultListener listener = ILicenseResultListener.ILicenseResultListenerStub
						.asInterface(data.readStrongBinder());
				checkLicense(nonce, packageName, listener);
				return true;
			}
			default:
				break;
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Provides proxy access to a remote checking service implementation.
		 */
		private static final class ILicensingServiceProxy implements ILicensingService {
			private IBinder remote;

			ILicensingServiceProxy(final IBinder binder) {
				this.remote = binder;
			}

			private static String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

			@Override
			public final void checkLicense(final long nonce, final String packageName,
					final ILicenseResultListener listener) throws RemoteException {
				final Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(nonce);
					data.writeString(packageName);
					data.writeStrongBinder((listener != null ? listener.asBinder() : null));
					// FLAG_ONEWAY with a null reply parcel makes transact return without waiting
					// for the service.
					this.remote.transact(TRANSACTION_checkLicense, data, null, FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}
		}
	}
}
