/*
 * Stand-in for Google Play services on the phone (the com.google.android.gms app), which Robolectric's phone lacks.
 * As a Robolectric shadow (robolectric.properties registers it and instruments only the checked class) it answers
 * that Play services is installed and current. Its sign-in service, which Device binds for the app's GoogleApiClient,
 * signs the phone out of Google and counts it; it does nothing else. Google's sign-in screen isn't part of it: a test
 * answers that intent itself.
 */
package device;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.common.api.Status;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

@Implements(GooglePlayServicesUtilLight.class)
public class PlayServices {
    private static final String GMS = "com.google.android.gms";
    private static final String BROKER = "com.google.android.gms.common.internal.IGmsServiceBroker";
    private static final String BROKER_CALLBACKS = "com.google.android.gms.common.internal.IGmsCallbacks";
    private static final String SIGN_IN = "com.google.android.gms.auth.api.signin.internal.ISignInService";
    private static final String SIGN_IN_CALLBACKS = "com.google.android.gms.auth.api.signin.internal.ISignInCallbacks";
    /** The binder calls' codes: the broker's getService, its callbacks' onPostInitComplete, and sign-out. */
    private static final int GET_SERVICE = 46, POST_INIT_COMPLETE = 1, SIGN_OUT = 102;

    /**
     * Kept for the whole process, as by the Play services app: the library's service supervisor, a process-wide
     * singleton, goes on using the service that an earlier test's phone bound.
     */
    private static int signOuts;

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }

    /** Puts Play services' sign-in service on the phone, where the app's GoogleApiClient binds it. */
    static void install(Application app) {
        signOuts = 0;
        Intent start = new Intent("com.google.android.gms.auth.api.signin.service.START").setPackage(GMS);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(GMS, "SignInService"), new Broker(new SignInService()));
    }

    /** How many times the app signed the phone out of Google since the phone was made. */
    public static int signOuts() {
        return signOuts;
    }

    /** Hands the bound client the service that it asked for, as Play services' broker does. */
    private static final class Broker extends Binder {
        private final IBinder service;

        Broker(IBinder service) {
            super(BROKER);
            this.service = service;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != GET_SERVICE) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(BROKER);
            IBinder callbacks = data.readStrongBinder();
            Parcel call = Parcel.obtain();
            call.writeInterfaceToken(BROKER_CALLBACKS);
            call.writeInt(ConnectionResult.SUCCESS);
            call.writeStrongBinder(service);
            call.writeInt(0); // no Bundle
            call(callbacks, POST_INIT_COMPLETE, call);
            reply.writeNoException();
            return true;
        }
    }

    /** Signs out and answers success on the main thread, as the service's answer reaches a client. */
    private static final class SignInService extends Binder {
        SignInService() {
            super(SIGN_IN);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != SIGN_OUT) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(SIGN_IN);
            final IBinder callbacks = data.readStrongBinder();
            signOuts++;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Parcel call = Parcel.obtain();
                    call.writeInterfaceToken(SIGN_IN_CALLBACKS);
                    call.writeInt(1);
                    Status.RESULT_SUCCESS.writeToParcel(call, 0);
                    try {
                        call(callbacks, SIGN_OUT, call);
                    } catch (RemoteException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
            reply.writeNoException();
            return true;
        }
    }

    private static void call(IBinder binder, int code, Parcel call) throws RemoteException {
        Parcel answer = Parcel.obtain();
        try {
            binder.transact(code, call, answer, 0);
            answer.readException();
        } finally {
            call.recycle();
            answer.recycle();
        }
    }
}
