/*
 * Room entity of cached details for one package. comName is the primary key; the other fields are
 * plain columns read and written through their getter and setter pairs.
 */
package db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Cached server description of one app, keyed by its package name.
 */
@Entity
public class AppRecord {
   /**
    * Starts as "" so the NonNull key is never null on a new object. Two records left unset share
    * the empty key, and a REPLACE insert of one overwrites the other.
    */
   @PrimaryKey
   @NonNull
   private String comName = "";
   private String appName;
   private String description;
   private String developer;
   private String category;
   private boolean manage;
   private boolean bloat;

   @NonNull
   public String getComName() {
      return comName;
   }

   public void setComName(@NonNull String comName) {
      this.comName = comName;
   }

   public String getAppName() {
      return appName;
   }

   public void setAppName(String appName) {
      this.appName = appName;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getDeveloper() {
      return developer;
   }

   public void setDeveloper(String developer) {
      this.developer = developer;
   }

   public String getCategory() {
      return category;
   }

   public void setCategory(String category) {
      this.category = category;
   }

   public boolean getManage() {
      return manage;
   }

   public void setManage(boolean manage) {
      this.manage = manage;
   }

   public boolean getBloat() {
      return bloat;
   }

   public void setBloat(boolean bloat) {
      this.bloat = bloat;
   }
}
