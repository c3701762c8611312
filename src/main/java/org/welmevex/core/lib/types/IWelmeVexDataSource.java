package org.welmevex.core.lib.types;

import javax.activation.DataSource;

import org.eclipse.emf.common.util.URI;

/**
 * A data source that knows the repository URI of its content.
 */
public interface IWelmeVexDataSource extends DataSource {

	URI getUri();

}
