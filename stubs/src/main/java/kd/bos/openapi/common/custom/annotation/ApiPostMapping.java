package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the platform's mark of an OpenAPI POST method. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiPostMapping {
    String value();
}
