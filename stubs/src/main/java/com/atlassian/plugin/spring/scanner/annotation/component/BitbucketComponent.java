// Stand-in for Atlassian's spring-scanner annotation: marks a class as a component of the Bitbucket host only.
package com.atlassian.plugin.spring.scanner.annotation.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BitbucketComponent {
    String value() default "";
}
