/*
 * Marks frame fields that setButtonsEnabled leaves untouched; runtime retention lets its
 * reflection see the mark.
 */
package com.ibm.sel.guardium.tools.gui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface NotDisablable {
}
