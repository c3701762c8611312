package org.welmevex.core.lib.util;

import org.eclipse.emf.ecore.impl.EModelElementImpl;

/**
 * 
 * A Dynamic Model element
 * 
 *
 */
public class DynamicModelElemntImpl extends EModelElementImpl {

	/**
	 * Creates a DynamicModelElemntImpl.
	 */
	public DynamicModelElemntImpl() {
		// Only delegates to EModelElementImpl and adds no state of its own.
		super();
	}

}
