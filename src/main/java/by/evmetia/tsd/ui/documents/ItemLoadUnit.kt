/*
 * Holds one barcode entry with its scanned and confirmed flags and an optional scan time, and lets
 * it pass between Android components as a Parcelable. The private constructor reads the fields in
 * exactly the order writeToParcel writes them, so both must change together.
 */
package by.evmetia.tsd.ui.documents

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

class ItemLoadUnit(@JvmField val barcode: String, @JvmField val code: String, @JvmField var scanned: Boolean, @JvmField var confirmed : Boolean, @JvmField var scanDate : Date?) : Parcelable {
  private constructor(parcel: Parcel) : this(
    parcel.readString()!!,
    parcel.readString()!!,
    parcel.readInt() != 0,
    parcel.readInt() != 0,
    parcel.readLong().let { if (it == -1L) null else Date(it) }
  )

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(barcode)
    dest.writeString(code)
    dest.writeInt(if (scanned) 1 else 0)
    dest.writeInt(if (confirmed) 1 else 0)
    // A null scanDate is written as -1, which the constructor turns back into null.
    dest.writeLong(scanDate?.time ?: -1)
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<ItemLoadUnit> {
      override fun createFromParcel(parcel: Parcel): ItemLoadUnit {
        return ItemLoadUnit(parcel)
      }

      override fun newArray(size: Int): Array<ItemLoadUnit?> {
        return arrayOfNulls(size)
      }
    }
  }
}
