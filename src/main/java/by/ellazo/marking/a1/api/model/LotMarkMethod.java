/*
 * Gson-mapped pair of code and value strings, each null unless set or present in the parsed JSON,
 * with @Keep preserving the field names that mapping relies on.
 */
package by.ellazo.marking.a1.api.model;

import androidx.annotation.Keep;

@Keep
public final class LotMarkMethod {
   private String code;
   private String value;

   public final String getCode() {
      return this.code;
   }

   public final String getValue() {
      return this.value;
   }

   public final void setCode(String code) {
      this.code = code;
   }

   public final void setValue(String value) {
      this.value = value;
   }
}
