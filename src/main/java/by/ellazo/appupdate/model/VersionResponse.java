/*
 * Bean that Gson fills from the version endpoint's JSON reply with an apk file, a numeric version
 * code and a version name. All fields are reference types, so a key missing from the reply leaves
 * its getter returning null, and @Keep stops shrinking from renaming the fields Gson matches by
 * name.
 */
package by.ellazo.appupdate.model;

import androidx.annotation.Keep;

@Keep
public final class VersionResponse {
   private String apkFile;
   private Long versionCode;
   private String versionName;

   public final String getApkFile() {
      return this.apkFile;
   }

   public final Long getVersionCode() {
      return this.versionCode;
   }

   public final String getVersionName() {
      return this.versionName;
   }

   public final void setApkFile(String apkFile) {
      this.apkFile = apkFile;
   }

   public final void setVersionCode(Long versionCode) {
      this.versionCode = versionCode;
   }

   public final void setVersionName(String versionName) {
      this.versionName = versionName;
   }
}
