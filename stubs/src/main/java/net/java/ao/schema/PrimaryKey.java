// Stand-in for ActiveObjects' schema annotation @PrimaryKey: marks the getter of the primary key and names its column.
package net.java.ao.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PrimaryKey {
    String value() default "ID";
}
