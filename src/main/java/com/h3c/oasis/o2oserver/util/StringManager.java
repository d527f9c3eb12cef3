package com.h3c.oasis.o2oserver.util;

import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Caches one instance per bundle name and locale. If the bundle cannot be loaded, the instance is
 * still cached, and its lookups return the key itself.
 */
public class StringManager
{
    private static Log log = LogFactory.getLog(StringManager.class);

    private static final String bundleSuffix = ".LocalStrings";

    private String bundleName;
    
    private Locale locale;
    
    /**
     * Captured once when the class loads. A later Locale.setDefault does not affect the overloads
     * that take no locale.
     */
    private static Locale defaultLocale = Locale.getDefault();

    /**
     * The ResourceBundle for this StringManager.
     */
    private transient ResourceBundle bundle;

    /**
     * Creates a new StringManager for a given bundle.
     */
    private StringManager(String bundleName, Locale locale)
    {
        this.bundleName = bundleName;

        this.locale = locale;
        
        // Runs once per instance and the bundle is never reloaded, so a bundle that appears later
        // is not seen by an already cached manager.
        loadBundle();
    }
    
    private void loadBundle()
    {
        try
        {
            bundle = ResourceBundle.getBundle(bundleName, locale);
        }
        catch (MissingResourceException ex)
        {
            // The plain lookup goes through this class's loader. It is retried with the context
            // loader, which may see bundles of the calling application.
            log.warn(null, ex);
            // Try the thread's context class loader
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl != null)
            {
                try
                {
                    bundle = ResourceBundle.getBundle(bundleName, locale, cl);
                    return;
                }
                catch (MissingResourceException ex2)
                {
                    log.warn(null, ex);
                }
            }
            // If both lookups fail, bundle stays null. The entries of whichever loader is at hand
            // are logged to show where the bundle was looked for.
            if (cl == null)
            {
            	cl = this.getClass().getClassLoader();
            }
            // Log the class path entries to help locate the missing bundle
            if (cl instanceof URLClassLoader)
            {
	            URL[] urls = ((URLClassLoader) cl).getURLs();
	            if (urls != null)
	            {
		            for (URL url : urls)
		            {
			            log.warn(url);
		            }
	            }
            }
        }
    }

    // --------------------------------------------------------- Public Methods

    /**
     * Look up a string in the bundle; returns the key itself if no bundle was
     * loaded, or "?key?" if the key is missing.
     */
    protected String getStringInternal(String key)
    {
        // A null key is rejected even when no bundle was loaded.
        if (key == null)
        {
            String msg = "key is null";

            throw new NullPointerException(msg);
        }

        String str = null;

        if (bundle == null)
        {
            return key;
        }
        
        try
        {
            str = bundle.getString(key);
        }
        catch (MissingResourceException mre)
        {
            // This "?key?" form is what isMissingValue and getStringWithDefaultValue test for, so
            // a change here must be matched there.
            str = "?" + key + "?";
        }

        return str;
    }

    /**
     * Get a string from the underlying resource bundle.
     * 
     * @param key
     */
    public String getString(String key)
    {
        return getStringInternal(key);
    }

    /**
     * Get a string from the underlying resource bundle and format
     * it with the given set of arguments.
     * 
     * @param key
     * @param args
     */
    public String getString(String key, Object... args)
    {
        // The looked-up text is used as a MessageFormat pattern, so single quotes in bundle values
        // follow MessageFormat quoting rules.
        String value = getString(key);
        return formatMessage(value, args);
    }

    /**
     * Get a string from the underlying resource bundle or return the default
     * value if the String is not found.
     * 
     * @param key
     *            to desired resource String.
     * 
     * @return resource String matching <i>key</i> from underlying bundle or
     *         <code>defaultValue</code> if not found.
     *
     */
    public String getStringWithDefaultValue(String key, String defaultValue)
    {
        String value = getStringInternal(key);
        // The bundle check is needed because getStringInternal then returns the key, not the
        // marker. A stored value that literally equals "?key?" is also treated as missing.
        if (bundle == null || value.equals("?" + key + "?"))
        {
            return defaultValue;
        }
        return value;
    }

    /**
     * Get a string from the underlying resource bundle and format
     * it with the given set of arguments.
     * 
     * @param key
     * @param defaultValue
     * @param args
     */
    public String getStringWithDefaultValue(String key, String defaultValue, Object... args)
    {
        // The default value is used as a pattern as well.
        String value = getStringWithDefaultValue(key, defaultValue);
        return formatMessage(value, args);
    }

    /**
     * Format a message with the given arguments; if the pattern is invalid,
     * the message is returned with the arguments appended.
     *
     * @param message
     * @param args
     *
     * @return the formatted message.
     */
    private String formatMessage(String message, Object... args)
    {
        String result;
        // 将所有数字型转换为字符窜
        if(args != null)
        {
            // Numbers become strings so MessageFormat prints them as given instead of
            // locale-formatted, e.g. 12345 stays "12345" rather than "12,345". This writes into
            // the caller's args array.
            for (int i = 0; i < args.length; i++)
            {
                if (args[i] instanceof Number)
                {
                    args[i] = String.valueOf(args[i]);
                }
            }
        }
        
        try
        {
            // A malformed pattern ends up here, e.g. "Bad {0" with 5 gives "Bad {0 arg[0]=5".
            result = MessageFormat.format(message, args);
        }
        catch (IllegalArgumentException ex)
        {
            StringBuilder argsSubstitutionListBuilder = new StringBuilder();
            
            argsSubstitutionListBuilder.append(message);
            if(args != null)
            {
                for (int i = 0; i < args.length; i++)
                {
                    argsSubstitutionListBuilder.append(" arg[" + i + "]=" + args[i]);
                }
            }
            
            result = argsSubstitutionListBuilder.toString();
        }
        return result;
    }
    
    /*
     * 集中缓存：按资源包名和语言环境存放 StringManager 实例
     */
    private static ConcurrentHashMap<String, ConcurrentHashMap<Locale, StringManager>> managerCache = new ConcurrentHashMap<String, ConcurrentHashMap<Locale, StringManager>>(); 

    /**
     * Get the StringManager for a particular package. If a manager for a
     * package already exists, it will be reused, else a new StringManager will
     * be created and returned.
     * 
     * @param cls
     */
    public static StringManager getManager(Class<?> cls)
    {
        // The bundle name is the package plus ".LocalStrings", e.g. a class in com.example gives
        // "com.example.LocalStrings".
        return getManagerWithBundleName(cls.getPackage().getName() + bundleSuffix);
    }
    
    /**
     * Get the StringManager for a particular package. If a manager for a
     * package already exists, it will be reused, else a new StringManager will
     * be created and returned.
     * 
     * @param cls
     * @param suffix
     */
    public static StringManager getManager(Class<?> cls, String suffix)
    {
        // The suffix takes the place of LocalStrings and is joined with a dot.
        return getManagerWithBundleName(cls.getPackage().getName() + "." + suffix);
    }
    
    public static StringManager getManager(String packageName)
    {
        return getManagerWithBundleName(packageName + bundleSuffix);
    }
    
    public static StringManager getManager(String prefixPackage, String suffix)
    {
        return getManagerWithBundleName(prefixPackage + "." + suffix);
    }
    
    public static StringManager getManagerWithBundleName(String bundleName)
    {
        return getManagerWithBundleName(bundleName, defaultLocale);
    }
    
    public static StringManager getManager(Class<?> cls, Locale locale)
    {
        return getManagerWithBundleName(cls.getPackage().getName() + bundleSuffix, locale);
    }
    
    public static StringManager getManager(Class<?> cls, String suffix, Locale locale)
    {
        return getManagerWithBundleName(cls.getPackage().getName() + "." + suffix, locale);
    }
    
    public static StringManager getManager(String packageName, Locale locale)
    {
        return getManagerWithBundleName(packageName + bundleSuffix, locale);
    }
    
    public static StringManager getManager(String prefixPackage, String suffix, Locale locale)
    {
        return getManagerWithBundleName(prefixPackage + "." + suffix, locale);
    }
    
    public static StringManager getManagerWithBundleName(String bundleName, Locale locale)
    {
        // ConcurrentHashMap rejects null keys, so a null bundle name or locale throws
        // NullPointerException.
        ConcurrentHashMap<Locale, StringManager> managerMap = managerCache.get(bundleName);
        
        if (managerMap == null)
        {
            // putIfAbsent followed by get means concurrent callers all get the same instance.
            // Under contention an extra StringManager may be built, loading its bundle, and then
            // dropped.
            managerCache.putIfAbsent(bundleName, new ConcurrentHashMap<Locale, StringManager>());
            managerMap = managerCache.get(bundleName);
        }
        
        StringManager manager = managerMap.get(locale);
        
        if (manager == null)
        {
            managerMap.putIfAbsent(locale, new StringManager(bundleName, locale));
            manager = managerMap.get(locale);
        }
        
        return manager;
    }

    /**
     * Identify whether a value was missing from the <code>StringManager</code>.
     *
     * @param key
     * @param value
     *
     * @return <code>true</code> if the value was missing, otherwise <code>false</code>.
     */
    public static boolean isMissingValue(String key, String value) {
        // Matches only the marker from getStringInternal. The key returned when no bundle was
        // loaded is not reported as missing.
        return ("?" + key + "?").equals(value);
    }
}
