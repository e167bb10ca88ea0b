/*
 * Gson-mapped record with an integer code, a note and an operation date stored as unparsed text.
 * The code is a boxed Integer, so an absent key gives null rather than 0.
 */
package by.ellazo.marking.a1.api.model;

import androidx.annotation.Keep;

@Keep
public final class LotStatus {
   private Integer code;
   private String note;
   private String operationDate;

   public final Integer getCode() {
      return this.code;
   }

   public final String getNote() {
      return this.note;
   }

   public final String getOperationDate() {
      return this.operationDate;
   }

   public final void setCode(Integer code) {
      this.code = code;
   }

   public final void setNote(String note) {
      this.note = note;
   }

   public final void setOperationDate(String operationDate) {
      this.operationDate = operationDate;
   }
}
