/*
 * Method annotation kept at run time that carries one required int value, so reflection can read
 * it from annotated methods.
 */
package com.privenex.antivirus.permission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AfterPermissionGranted {

    int value();

}
