package org.welmevex.core.lib.util;

import org.eclipse.emf.ecore.impl.EModelElementImpl;

/**
 * This class simply extends the EModelElementImpl to make it possible to create model elements at *runtime* from a given Ecore, 
 * simply using the dynamic methods that EPackage specifies.<br />
 *
 */
public class DynamicModelElementImpl extends EModelElementImpl {

}
