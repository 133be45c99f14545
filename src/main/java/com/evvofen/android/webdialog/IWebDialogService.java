/*
 * Binder interface for controlling a web dialog held by a service. Callers turn an IBinder into an
 * IWebDialogService through Stub.asInterface, which returns the local object when it lives in this
 * process and a Proxy otherwise. Each Proxy method writes the interface token and its arguments
 * into a Parcel, calls transact with a fixed code, then reads back an exception marker and the
 * result. Stub.onTransact reads the same fields in the same order and dispatches to the service's
 * implementation. Both sides must keep the codes, the descriptor and the field order in step.
 */
package com.evvofen.android.webdialog;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWebDialogService extends IInterface {

	public int getPid() throws RemoteException;
	
	public void openDialog(String aUrl, String aTitle,IBinder aWindowToken) throws RemoteException;
	
	public boolean closeDialog() throws RemoteException;
	
	public static abstract class Stub extends Binder implements IWebDialogService {

		private static final String DESCRIPTOR = "com.evvofen.android.webdialog.IWebDialogService";
		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION; Proxy and onTransact must agree on them,
		 * so renumbering one side breaks calls from the other.
		 */
		static final int TRANSACTION_getPid = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_openDialog = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_closeDialog = IBinder.FIRST_CALL_TRANSACTION + 2;
				
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IWebDialogService interface,
		 * generating a proxy if needed.
		 */
		public static IWebDialogService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// queryLocalInterface finds an object only when the Stub constructor attached it in
			// this process under the same descriptor; calls then go direct, with no parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IWebDialogService) {
				return (IWebDialogService) iin;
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
				// INTERFACE_TRANSACTION is the system's descriptor query and is answered without
				// enforceInterface.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
			
				case TRANSACTION_getPid: {
					// enforceInterface checks the token written by writeInterfaceToken and throws
					// if the caller sent a different descriptor.
					data.enforceInterface(DESCRIPTOR);
					int _result = this.getPid();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_openDialog: {
					data.enforceInterface(DESCRIPTOR);
					// These reads must match the Proxy's write order: URL, then title, then window
					// token.
					String _arg0 = data.readString();
					String _arg1 = data.readString();
					IBinder _arg2 = data.readStrongBinder();
					this.openDialog(_arg0, _arg1, _arg2);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_closeDialog: {
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.closeDialog();
					reply.writeNoException();
					// The boolean travels as an int, 1 or 0; the Proxy reads any nonzero value as
					// true.
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
			}
			// Unknown codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IWebDialogService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			
			@Override		
			public int getPid() throws RemoteException {
				// The Parcels come from a pool and are recycled in finally, so they are returned
				// even when transact or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getPid, _data, _reply, 0);
					// readException rethrows an exception that the remote side wrote in place of
					// writeNoException, before any result is read.
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void openDialog(String aUrl,String aTitle,IBinder aWindowToken) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(aUrl);
					_data.writeString(aTitle);
					_data.writeStrongBinder(aWindowToken);
					mRemote.transact(TRANSACTION_openDialog, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override		
			public boolean closeDialog() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result = 0;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_closeDialog, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result!=0;
			}

		}
	}
}
