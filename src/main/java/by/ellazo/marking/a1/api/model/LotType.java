/*
 * Gson-mapped pair of a boxed integer code and a string value, where a key missing from the JSON
 * leaves its getter returning null.
 */
package by.ellazo.marking.a1.api.model;

import androidx.annotation.Keep;

@Keep
public final class LotType {
   private Integer code;
   private String value;

   public final Integer getCode() {
      return this.code;
   }

   public final String getValue() {
      return this.value;
   }

   public final void setCode(Integer code) {
      this.code = code;
   }

   public final void setValue(String value) {
      this.value = value;
   }
}
