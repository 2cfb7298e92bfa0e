// Stand-in for the service framework's API.
package org.evdevia.svc.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ServicePriority {
	int value();
}
