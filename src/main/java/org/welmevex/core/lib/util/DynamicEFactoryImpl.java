package org.welmevex.core.lib.util;

import java.lang.reflect.Proxy;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * The factory of metamodels loaded at run time. Instances of classes that extend EModelElement
 * are model elements, and a value of a data type whose Java class can't be loaded is kept as its
 * string.
 */
public class DynamicEFactoryImpl extends EFactoryImpl {

	@Override
	public EObject create(EClass eClass) {
		if (EcorePackage.Literals.EMODEL_ELEMENT.isSuperTypeOf(eClass)) {
			DynamicModelElemntImpl modelElement = new DynamicModelElemntImpl();
			modelElement.eSetClass(eClass);
			return modelElement;
		}
		return super.create(eClass);
	}

	@Override
	public Object createFromString(EDataType eDataType, String literalValue) {
		if (literalValue != null && !(eDataType instanceof EEnum)
				&& eDataType.getInstanceClass() == null) {
			return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[0],
					new DynamicEFactoryInvocationHandler(literalValue));
		}
		return super.createFromString(eDataType, literalValue);
	}

	@Override
	public String convertToString(EDataType eDataType, Object instanceValue) {
		if (instanceValue != null && Proxy.isProxyClass(instanceValue.getClass())
				&& Proxy.getInvocationHandler(instanceValue) instanceof DynamicEFactoryInvocationHandler) {
			return ((DynamicEFactoryInvocationHandler) Proxy.getInvocationHandler(instanceValue))
					.getValue();
		}
		return super.convertToString(eDataType, instanceValue);
	}

}
