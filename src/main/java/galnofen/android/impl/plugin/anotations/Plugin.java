package galnofen.android.impl.plugin.anotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plugin class. It is refused on SDK levels at or below minimumOSVersion and at or above
 * maximumOSVersion; the defaults accept every level.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Plugin {
    String version();

    /**
     * Loaded when the envars load, not only when first asked for.
     */
    boolean preload() default false;

    /**
     * A class that must be present for the plugin to load.
     */
    String ensureExist() default "";

    int minimumOSVersion() default 0;

    int maximumOSVersion() default Integer.MAX_VALUE;
}
