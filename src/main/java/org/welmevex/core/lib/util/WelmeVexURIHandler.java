/*
 * Lets EMF resolve URIs through an IRepositoryHelper, checking existence, reading and deleting
 * resources in the repository. Each of these calls passes the current session to the helper.
 */
package org.welmevex.core.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.URIHandlerImpl;
import org.welmevex.core.lib.IRepositoryHelper;
import org.welmevex.dosgi.repository.descriptor.Session;

/**
 * URI handler that resolves resources through the WelmeVex repository.
 *
 */
public class WelmeVexURIHandler extends URIHandlerImpl {
	
	private IRepositoryHelper repoHelper;
	/**
	 * Null until setSession is called, and passed unchanged to every helper call.
	 */
	private Session session;
	
	public WelmeVexURIHandler(IRepositoryHelper repoHelper) {
		this.repoHelper = repoHelper ;
	}
	
	public boolean canHandle(URI uri) {
		
		// Platform URIs are refused without contacting the repository. Any other URI is accepted
		// only if the repository reports that it exists.
		if (uri.isPlatform())
			return false;
		
		return exists(uri,null);
	}

	public boolean exists(URI uri, Map<?, ?> options) {
		try {
			return repoHelper.exists(session, uri, "-1");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public InputStream createInputStream(URI uri, Map<?, ?> options)
			throws IOException {
		try {
			return repoHelper.checkOutFile(session, uri, "-1");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public OutputStream createOutputStream(URI uri, Map<?, ?> options)
			throws IOException {
			return new ByteArrayOutputStream();
	}

	public void delete(URI uri, Map<?, ?> options) {
		try {
			repoHelper.delete(session, uri, "TODO message");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public Session getSession() {
		return session;
	}
	
	public void setSession(Session session) {
		this.session = session;
	}

}
