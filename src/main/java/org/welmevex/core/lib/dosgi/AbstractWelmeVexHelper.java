package org.welmevex.core.lib.dosgi;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import org.welmevex.core.lib.util.LocationsUtilFactory;
import org.welmevex.dosgi.repository.descriptor.RepositoryService;

/**
 * Base of the helpers that talk to the WelmeVex repository web service.
 */
public abstract class AbstractWelmeVexHelper {

	private static final QName SERVICE_NAME = new QName(
			"http://descriptor.repository.dosgi.welmevex.org/", "RepositoryService");

	private boolean forceSecureConnection = false;

	private RepositoryService service;

	private String serviceLocation;

	/**
	 * The port of the repository service at the current repository location, made again only when
	 * that location changes. Failures are rethrown unchecked.
	 */
	protected synchronized RepositoryService getService() {
		String location = getRepositoryLocation();
		if (service == null || !serviceLocation.equals(location)) {
			try {
				service = Service.create(new URL(location + "?wsdl"), SERVICE_NAME)
						.getPort(RepositoryService.class);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
			serviceLocation = location;
		}
		return service;
	}

	protected String getRepositoryLocation() {
		return LocationsUtilFactory.getInstance().getLocationsUtil().getRepositoryLocation();
	}

	public boolean forcesSecureConnection() {
		return forceSecureConnection;
	}

	public void setForceSecureConnection(boolean forceSecureConnection) {
		this.forceSecureConnection = forceSecureConnection;
	}

}
