package galnofen.android.impl.optout;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plugin that may load under AgeRating.Child; each class it lists must be present too.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ChildSafe {
    String[] childSafeClasses() default {};
}
