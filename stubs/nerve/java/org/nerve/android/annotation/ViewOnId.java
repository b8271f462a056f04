/*
 * Stands in for the outside org.nerve.android library, which no registry serves: only what this app calls.
 */
package org.nerve.android.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A view field filled by NerveAnnotation: layout inflates a new view, id looks the view up in the
 * activity or, with parent, inside the view held by the field of that name; clickListener "this"
 * makes the activity the view's OnClickListener.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewOnId {
	int id() default 0;

	int layout() default 0;

	String parent() default "";

	String clickListener() default "";
}
