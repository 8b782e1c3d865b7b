/* Stand-in for the web-client host SDK's marker annotation. */
package com.vmware.vise.util.annotations;

public @interface VisibleForTesting {
}
