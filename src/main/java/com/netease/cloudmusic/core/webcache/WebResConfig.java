/*
 * Holds, unchanged, the three strings the cache is set up with; nothing is checked, so null or
 * empty values pass straight through to the loader and the storage.
 */
package com.netease.cloudmusic.core.webcache;

/**
 * Where the web-resource cache keeps its files, the platform whose packages it asks for and the
 * domain it asks.
 */
public class WebResConfig {
   private final String basePath;
   private final String platform;
   private final String webCacheDomain;

   public WebResConfig(String basePath, String platform, String webCacheDomain) {
      this.basePath = basePath;
      this.platform = platform;
      this.webCacheDomain = webCacheDomain;
   }

   public String getBasePath() {
      return this.basePath;
   }

   public String getPlatform() {
      return this.platform;
   }

   public String getWebCacheDomain() {
      return this.webCacheDomain;
   }
}
