/*
 * The Java an AIDL compiler makes from IRdioService.aidl, checked in because the Maven build has no
 * AIDL step:
 *
 *   package com.cyvonix.android.api.services;
 *   interface IRdioService {
 *     String getPlaybackToken(String appkey, String secret);
 *     int getUserSubscriptionType();
 *     String getUsername();
 *   }
 */
package com.cyvonix.android.api.services;
public interface IRdioService extends android.os.IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements com.cyvonix.android.api.services.IRdioService
	{
		/**
		 * Interface name written at the head of every request parcel and checked by
		 * enforceInterface on arrival; both sides must use the same string or each call is
		 * rejected.
		 */
		private static final java.lang.String DESCRIPTOR = "com.cyvonix.android.api.services.IRdioService";
		/** Construct the stub and attach it to the interface. */
		public Stub()
		{
			// Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
			// finds it when caller and service share a process.
			this.attachInterface(this, DESCRIPTOR);
		}
		/**
		 * Cast an IBinder object into an com.cyvonix.android.api.services.IRdioService interface,
		 * generating a proxy if needed.
		 */
		public static com.cyvonix.android.api.services.IRdioService asInterface(android.os.IBinder obj)
		{
			if ((obj==null)) {
				return null;
			}
			// A binder in this process returns the stub itself here, so calls go straight to the
			// implementation without parcelling; a binder from another process returns null and
			// gets a Proxy instead.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof com.cyvonix.android.api.services.IRdioService))) {
				return ((com.cyvonix.android.api.services.IRdioService)iin);
			}
			return new com.cyvonix.android.api.services.IRdioService.Stub.Proxy(obj);
		}
		@Override public android.os.IBinder asBinder()
		{
			return this;
		}
		/**
		 * Dispatches an incoming call by its transaction code: each case checks the interface
		 * token, reads the arguments, calls the implementation, then writes a no-exception marker
		 * followed by the result.
		 */
		@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			switch (code)
			{
				// Answers the framework's descriptor query without checking a token.
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_getPlaybackToken:
				{
					data.enforceInterface(DESCRIPTOR);
					java.lang.String _arg0;
					// Arguments are read in the order Proxy writes them, appkey then secret;
					// changing the order on one side alone swaps the two values.
					_arg0 = data.readString();
					java.lang.String _arg1;
					_arg1 = data.readString();
					java.lang.String _result = this.getPlaybackToken(_arg0, _arg1);
					// The marker must come before the result because Proxy calls readException
					// before it reads the value.
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case TRANSACTION_getUserSubscriptionType:
				{
					data.enforceInterface(DESCRIPTOR);
					int _result = this.getUserSubscriptionType();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_getUsername:
				{
					data.enforceInterface(DESCRIPTOR);
					java.lang.String _result = this.getUsername();
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
			}
			// Codes not handled above go to Binder, which deals with the remaining system
			// transactions and otherwise returns false.
			return super.onTransact(code, data, reply, flags);
		}
		/**
		 * Client side for a binder in another process: each method packs its arguments into a
		 * parcel, sends it with transact and unpacks the reply.
		 */
		private static class Proxy implements com.cyvonix.android.api.services.IRdioService
		{
			private android.os.IBinder mRemote;
			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}
			@Override public android.os.IBinder asBinder()
			{
				return mRemote;
			}
			public java.lang.String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}
			@Override public java.lang.String getPlaybackToken(java.lang.String appkey, java.lang.String secret) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				java.lang.String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(appkey);
					_data.writeString(secret);
					// Flag 0 makes a two-way call that waits for the service, so the reply parcel
					// holds the answer when transact returns.
					mRemote.transact(Stub.TRANSACTION_getPlaybackToken, _data, _reply, 0);
					// Rethrows here an exception the service reported in place of the marker,
					// before any result is read.
					_reply.readException();
					_result = _reply.readString();
				}
				finally {
					// Both parcels come from a shared pool and go back to it even when transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			@Override public int getUserSubscriptionType() throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getUserSubscriptionType, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			@Override public java.lang.String getUsername() throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				java.lang.String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getUsername, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
		/**
		 * Codes count up from FIRST_CALL_TRANSACTION in method order; Stub and Proxy both use
		 * these constants, so each side must be built with the same numbering or a call runs the
		 * wrong method.
		 */
		static final int TRANSACTION_getPlaybackToken = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getUserSubscriptionType = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getUsername = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
	}
	public java.lang.String getPlaybackToken(java.lang.String appkey, java.lang.String secret) throws android.os.RemoteException;
	public int getUserSubscriptionType() throws android.os.RemoteException;
	public java.lang.String getUsername() throws android.os.RemoteException;
}
