package coldfusion.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized messages. Each package keeps its messages in LocalStrings.properties beside its
 * classes; a key missing there is returned as it is.
 */
public class RB
{
    private static final String BUNDLE = "LocalStrings";

    public static String getString(Object caller, String key, Object... args)
    {
        return getMessage(caller, BUNDLE, Locale.getDefault(), key, args);
    }

    /**
     * Looks the key up in the named bundle of the caller's package (the caller may be a Class),
     * then formats the arguments into it.
     */
    public static String getMessage(Object caller, String bundle, Locale locale, String key, Object[] args)
    {
        Class klass = caller instanceof Class ? (Class) caller : caller.getClass();
        String pkg = klass.getName().substring(0, Math.max(klass.getName().lastIndexOf('.'), 0));
        String message;
        try {
            ResourceBundle rb = ResourceBundle.getBundle(pkg.length() == 0 ? bundle : pkg + "." + bundle, locale, klass.getClassLoader());
            message = rb.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
        return args == null || args.length == 0 ? message : MessageFormat.format(message, args);
    }
}
