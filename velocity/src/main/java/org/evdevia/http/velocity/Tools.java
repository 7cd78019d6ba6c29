/*
 * Helper exposed to templates as $tools and tied to one request's locale. It formats strings and
 * parses numbers and dates either in that locale or in English, and it appends the locale to URLs.
 * It also binds values into ThreadLocalManager slots and records each key, so that destroy can
 * unbind all of them when the request ends.
 */
package org.evdevia.http.velocity;

import java.security.Principal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.http.LocaleHelper;
import org.evdevia.util.http.UrlHelper;

public class Tools {
   private final Locale locale;
   /**
    * Keys bound so far, in binding order. The list is null until the first bind and becomes null
    * again after destroy. A key bound twice appears twice.
    */
   private List<String> threadLocalKeys;

   public Tools(Locale locale) {
      this.locale= locale;
   }

   /**
    * Formats with the request locale. For example, "%.2f" of 1.5 gives "1,50" under a German
    * locale; fmtc uses English and gives "1.50".
    */
   public String fmtl(String fmt, Object... args) {
      return String.format(locale, fmt, args);
   }

   public String fmtc(String fmt, Object... args) {
      return String.format(Locale.ENGLISH, fmt, args);
   }

   public String appendLocaleToUrl(String url) {
      return UrlHelper.appendQueryParameterToUrl(url, "locale", LocaleHelper.toXsLanguage(locale));
   }

   public Integer parseInt(String s) {
      return Integer.valueOf(s);
   }

   public Long parseLong(String s) {
      return Long.valueOf(s);
   }

   public Double parseDouble(String s) {
      return Double.valueOf(s);
   }

   public Boolean parseBoolean(String s) {
      return Boolean.valueOf(s);
   }
   
   public long currentTimeMillis() {
      return System.currentTimeMillis();
   }

   public Date currentDate() {
      return new Date();
   }

   public Date millisToDate(long millis) {
      return new Date(millis);
   }

   /**
    * Creates a new SimpleDateFormat on each call, so month and day names are read in the request
    * locale; parseDateC reads them in English. Text that does not match throws ParseException.
    */
   public Date parseDateL(String pattern, String value) throws ParseException {
      SimpleDateFormat df= new SimpleDateFormat(pattern, locale);
      return df.parse(value);
   }

   public Date parseDateC(String pattern, String value) throws ParseException {
      SimpleDateFormat df= new SimpleDateFormat(pattern, Locale.ENGLISH);
      return df.parse(value);
   }

   public void bindThreadLocalResource(String key, Object resource) {
      ThreadLocalManager.bindResource(key, resource);
      if (threadLocalKeys == null)
         threadLocalKeys= new ArrayList<>();
      threadLocalKeys.add(key);
   }

   public void bindLoginLocale() {
      bindThreadLocalResource("org.evdevia.login::Locale", this.locale);
   }

   public void bindLoginTimeZone(TimeZone tz) {
      bindThreadLocalResource("org.evdevia.login::TimeZone", tz);
   }

   public void bindLoginPrincipal(Principal principal) {
      bindThreadLocalResource("org.evdevia.login::Principal", principal);
   }

   public List<String> getThreadLocalKeys() {
      if (threadLocalKeys == null)
         return null;
      return Collections.unmodifiableList(threadLocalKeys);
   }

   public void destroy() {
      if (threadLocalKeys != null) {
         // Unbinds from the last key back to the first, then drops the list, so a second destroy
         // does nothing.
         for (int i= threadLocalKeys.size(); --i >= 0;)
            ThreadLocalManager.unbindResource(threadLocalKeys.get(i));
         threadLocalKeys= null;
      }
   }
}
