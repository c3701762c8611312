/*
 * Pairs a repository URI with any DataSource, so it can go where an IWelmeVexDataSource is
 * required, such as the data-source check-in.
 */
package org.welmevex.core.lib.types;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

import org.eclipse.emf.common.util.URI;

/**
 * Gives a data source a repository URI; every DataSource call goes to the wrapped source.
 */
public class DefaultWelmeVexDataSource implements IWelmeVexDataSource {

	private URI uri;

	private DataSource dataSource;

	/**
	 * Neither argument is checked; a null dataSource fails with NullPointerException only when a
	 * DataSource method is called.
	 */
	public DefaultWelmeVexDataSource(URI uri, DataSource dataSource) {
		this.uri = uri;
		this.dataSource = dataSource;
	}

	public URI getUri() {
		return uri;
	}

	public String getContentType() {
		return dataSource.getContentType();
	}

	public InputStream getInputStream() throws IOException {
		return dataSource.getInputStream();
	}

	public String getName() {
		return dataSource.getName();
	}

	public OutputStream getOutputStream() throws IOException {
		return dataSource.getOutputStream();
	}

}
