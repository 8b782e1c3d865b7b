/* Stand-in for the web-client host SDK's data-object marker annotation. */
package com.vmware.vise.core.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface data {
}
