// Stand-in for the service framework's API.
package org.evdevia.svc.api;

public interface Component {
	void start(ServiceContext svcCtxt) throws Exception;
	
	void stop(ServiceContext svcCtxt) throws Exception;
}
