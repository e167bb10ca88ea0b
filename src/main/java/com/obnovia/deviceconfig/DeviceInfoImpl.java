/*
 * Reads the device serial number from a bound service. The constructor starts an asynchronous
 * bind, and the connection callbacks set or clear mBinder. getSN asks the service only while
 * mBinder is set and otherwise returns null.
 */
package com.obnovia.deviceconfig;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class DeviceInfoImpl extends DeviceInfoManager {
    private final Context mContext;
    private ServiceConnection mServiceConnection;
    private IServices mBinder;

    public DeviceInfoImpl(Context context) {
        super(context);
        mContext = context.getApplicationContext();
        // The bind completes later, on the main thread, so a getSN call right after construction
        // sees mBinder as null and returns null.
        bindService();
    }

    private void bindService() {
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mBinder = IServices.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mBinder = null;
            }
        };
        Intent intent = new Intent("com.obnovia.client.device.info").setPackage("com.obnovia.deviceconfig");
        // BIND_AUTO_CREATE starts the service if it is not already running.
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    public String getSN() {
        if (mBinder != null) {
            try {
                return mBinder.getSN();
            } catch (Exception e) {
                Log.e("DeviceInfoImpl", e.toString());
            }
        }
        // Reached when no service is connected or the remote call threw.
        return null;
    }
}
