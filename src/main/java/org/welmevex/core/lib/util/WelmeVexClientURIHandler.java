/*
 * Lets EMF resources check, read and delete files in the repository through IRepositoryHelper,
 * using the session given by setSession, which is null until set. Existence checks and reads ask
 * for revision string "-1", and every helper exception is rethrown wrapped in a RuntimeException.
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

public class WelmeVexClientURIHandler extends URIHandlerImpl {

	private IRepositoryHelper repoHelper;
	
	private Session session;
	
	public WelmeVexClientURIHandler(IRepositoryHelper repoHelper) {
		this.repoHelper = repoHelper;
	}
	
	@Override
	public boolean canHandle(final URI uri) {
		// Platform URIs are never claimed; any other URI is claimed only if the repository reports
		// it exists, so each canHandle call makes a repository query.
		if (uri.isPlatform()) {
			return false;
		}
		return this.exists(uri, null);
	}
	@Override
	public boolean exists(final URI uri, final Map<?, ?> options) {
		try {
			return this.repoHelper.exists(this.session, uri, "-1");
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public InputStream createInputStream(URI uri, Map<?, ?> options) throws IOException {
		try {
			return this.repoHelper.checkOutFile(this.session, uri, "-1");
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public OutputStream createOutputStream(URI uri, Map<?, ?> options) throws IOException {
		return new ByteArrayOutputStream();
	}
	
	@Override
	public void delete(URI uri, Map<?, ?> options) {
		try {
			this.repoHelper.delete(this.session, uri, "TODO message");
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public Session getSession() {
		return this.session;
	}
	
	/**
	 * Call this before any repository operation, since the stored session is passed to every
	 * helper call made by this handler.
	 */
	public void setSession(Session session) {
		this.session = session;
	}
	
}
