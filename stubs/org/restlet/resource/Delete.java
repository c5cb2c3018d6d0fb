// Stand-in for the Restlet annotation org.restlet.resource.Delete (marks the HTTP verb of a wrapped interface method).
package org.restlet.resource;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Delete {
	String value() default "";
}
