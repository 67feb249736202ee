/*
 * Room entity and mutable bean for one installed app. packageName is the key, several fields map
 * to columns with other names, and the @Ignore fields hold display and selection state that Room
 * neither reads nor writes. Room fills and reads the stored fields through the getter and setter
 * pairs, so a stored field with no accessor pair cannot be mapped.
 */
package db;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * One row of the AppInfo table and one entry of the app list. Ignored fields live only in memory.
 */
@Entity
public class AppInfo {
   /**
    * Primary key, stored in column appPackage. NonNull makes the column NOT NULL, so a row cannot
    * be saved with a null package name.
    */
   @PrimaryKey
   @NonNull
   @ColumnInfo(name = "appPackage")
   private String packageName;
   /**
    * Stored in column appName, so SQL must use appName, not label.
    */
   @ColumnInfo(name = "appName")
   private String label;
   private String sourceDir;
   private String version;
   /**
    * Primitive booleans default to false and map to NOT NULL integer columns.
    */
   private boolean isEnabled;
   private boolean isRunning;
   /**
    * Column isSystem; raw queries must use that name, not systemApp.
    */
   @ColumnInfo(name = "isSystem")
   private boolean systemApp;
   /**
    * Column isExStorage, which differs from the Java name.
    */
   @ColumnInfo(name = "isExStorage")
   private boolean externalStorage;
   private String developer;
   private String description;
   /**
    * Boxed Long, so the column may be NULL. Unboxing a null getter result into a long throws
    * NullPointerException.
    */
   private Long lastUse;
   private Long useDuration;
   private Long appInstall;
   private Long appUpdate;
   /**
    * Column installSource, not installer.
    */
   @ColumnInfo(name = "installSource")
   private String installer;
   /**
    * Room cannot store a Drawable, so the icon is in memory only and stays null on every object
    * Room loads.
    */
   @Ignore
   private Drawable icon;
   @Ignore
   private String category;
   @Ignore
   private boolean bloat;
   @Ignore
   private boolean manage;
   @Ignore
   private boolean selected;
   @Ignore
   private boolean protectionCancelled;
   @Ignore
   private String status;
   @Ignore
   private String statusDetail;

   public String getPackageName() {
      return packageName;
   }

   public void setPackageName(String packageName) {
      this.packageName = packageName;
   }

   public String getLabel() {
      return label;
   }

   public void setLabel(String label) {
      this.label = label;
   }

   public String getSourceDir() {
      return sourceDir;
   }

   public void setSourceDir(String sourceDir) {
      this.sourceDir = sourceDir;
   }

   public String getVersion() {
      return version;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public boolean isEnabled() {
      return isEnabled;
   }

   public void setEnabled(boolean enabled) {
      isEnabled = enabled;
   }

   public boolean isRunning() {
      return isRunning;
   }

   public void setRunning(boolean running) {
      isRunning = running;
   }

   public boolean isSystemApp() {
      return systemApp;
   }

   public void setSystemApp(boolean systemApp) {
      this.systemApp = systemApp;
   }

   public boolean isExternalStorage() {
      return externalStorage;
   }

   public void setExternalStorage(boolean externalStorage) {
      this.externalStorage = externalStorage;
   }

   public String getDeveloper() {
      return developer;
   }

   public void setDeveloper(String developer) {
      this.developer = developer;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public Long getLastUse() {
      return lastUse;
   }

   public void setLastUse(Long lastUse) {
      this.lastUse = lastUse;
   }

   public Long getUseDuration() {
      return useDuration;
   }

   public void setUseDuration(Long useDuration) {
      this.useDuration = useDuration;
   }

   public Long getAppInstall() {
      return appInstall;
   }

   public void setAppInstall(Long appInstall) {
      this.appInstall = appInstall;
   }

   public Long getAppUpdate() {
      return appUpdate;
   }

   public void setAppUpdate(Long appUpdate) {
      this.appUpdate = appUpdate;
   }

   public String getInstaller() {
      return installer;
   }

   public void setInstaller(String installer) {
      this.installer = installer;
   }

   public Drawable getIcon() {
      return icon;
   }

   public void setIcon(Drawable icon) {
      this.icon = icon;
   }

   public void setCategory(String category) {
      this.category = category;
   }

   public void setBloat(boolean bloat) {
      this.bloat = bloat;
   }

   public void setManage(boolean manage) {
      this.manage = manage;
   }

   public void setSelected(boolean selected) {
      this.selected = selected;
   }

   public boolean isProtectionCancelled() {
      return protectionCancelled;
   }

   public void setStatus(String status) {
      this.status = status;
   }

   public void setStatusDetail(String statusDetail) {
      this.statusDetail = statusDetail;
   }
}
