/*
 * Wraps the reply's list of Lot entries under the codes key, which is null when that key is
 * absent.
 */
package by.ellazo.marking.a1.api.model;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public final class LotsResponse {
   private List<Lot> codes;

   public final List<Lot> getCodes() {
      return this.codes;
   }

   public final void setCodes(List<Lot> codes) {
      this.codes = codes;
   }
}
