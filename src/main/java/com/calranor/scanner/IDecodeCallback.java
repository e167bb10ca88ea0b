/*
 * Binder marker interface with no methods of its own, used as ScanManager's decode callback type.
 */
package com.calranor.scanner;

import android.os.IInterface;

public interface IDecodeCallback extends IInterface {
}
