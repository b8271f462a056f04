/*
 * Stands in for the outside org.nerve.android library, which no registry serves: only what this app calls.
 */
package org.nerve.android.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The content layout of an activity, read by NerveActivity and NerveAnnotation.parseActivity.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Acvitity {
	int layout();
}
