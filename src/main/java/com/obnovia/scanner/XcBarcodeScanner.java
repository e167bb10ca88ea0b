/*
 * Binds to the scanner service and forwards each decode result to a caller-supplied
 * ScannerSymResult. All state is static and shared. init stores the listener and, when no
 * connection exists yet, creates one and binds. On connect, the proxy is kept and a result
 * callback is registered. deInit unbinds and clears the connection, so a later init binds again.
 */
package com.obnovia.scanner;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

public abstract class XcBarcodeScanner {
    public static IScanner scanService;
    public static ServiceConnection connection;
    public static ScannerSymResult symResultListener;

    public static void deInit(Context context) {
        if(connection != null) {
            context.unbindService(connection);
            connection = null;
        }
    }

    //组件初始化，获取扫码结果
    public static void init(Context context, final ScannerSymResult listener) {
        // Replaced on every call. The callback registered on connect calls the current listener.
        symResultListener = listener;
        // Only the first call, or the first call after deInit, binds; later calls just swap the
        // listener.
        if (connection == null) {
            connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    scanService = IScanner.Stub.asInterface(service);
                    try {
                        // Registration runs on every onServiceConnected, so a reconnect registers
                        // a fresh callback object.
                        scanService.registerSymbologyResultCallback(new IScannerSymResultCallBack.Stub() {
                            @Override
                            public void onResult(String name, String symbology) {
                                symResultListener.onResult(name, symbology);
                            }
                        });
                    } catch (RemoteException e) {
                        // A failed registration is only printed, and scanService stays set.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    scanService = null;
                }
            };

            Intent scanIntent = new Intent();
            scanIntent.setAction("com.obnovia.scannere3.scanservice");
            scanIntent.setPackage("com.obnovia.scannere3");
            context.bindService(scanIntent, connection, Context.BIND_AUTO_CREATE);
        }
    }
}
