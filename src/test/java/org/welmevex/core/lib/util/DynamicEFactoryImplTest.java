/*
 * Builds an Ecore package at runtime and checks what DynamicEFactoryImpl creates once installed as
 * its factory. Classes that extend EModelElement give DynamicModelElemntImpl objects and others do
 * not. Data values are converted from and to strings. A data type whose instance class cannot be
 * loaded keeps the literal text, compares equal for equal text and converts back unchanged. A type
 * backed by Integer parses "42" to the number 42.
 */
package org.welmevex.core.lib.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.junit.jupiter.api.Test;

public class DynamicEFactoryImplTest {

	@Test
	void objectsAndValuesOfRuntimeMetamodel() {
		EPackage ePackage = EcoreFactory.eINSTANCE.createEPackage();
		EClass element = EcoreFactory.eINSTANCE.createEClass();
		element.setName("Element");
		// The EModelElement supertype is what the test expects to select DynamicModelElemntImpl;
		// Plain has no supertype and gets an ordinary object.
		element.getESuperTypes().add(EcorePackage.Literals.EMODEL_ELEMENT);
		EClass plain = EcoreFactory.eINSTANCE.createEClass();
		plain.setName("Plain");
		EDataType unknown = EcoreFactory.eINSTANCE.createEDataType();
		unknown.setName("Unknown");
		// Only the class name is set, and no such class is on the class path, so the instance
		// class stays unresolved.
		unknown.setInstanceClassName("com.example.NoSuchClass");
		ePackage.getEClassifiers().add(element);
		ePackage.getEClassifiers().add(plain);
		EDataType count = EcoreFactory.eINSTANCE.createEDataType();
		// count has no name; the test relies on its Integer instance class alone.
		count.setInstanceClass(Integer.class);
		ePackage.getEClassifiers().add(unknown);
		ePackage.getEClassifiers().add(count);
		EFactory factory = new DynamicEFactoryImpl();
		// This also sets the factory's ePackage, since Ecore links the two as opposite references.
		ePackage.setEFactoryInstance(factory);

		EObject modelElement = factory.create(element);
		assertTrue(modelElement instanceof DynamicModelElemntImpl);
		assertSame(element, modelElement.eClass());
		assertFalse(factory.create(plain) instanceof DynamicModelElemntImpl);

		Object value = factory.createFromString(unknown, "kept as written");
		assertEquals("kept as written", value.toString());
		assertEquals("kept as written", factory.convertToString(unknown, value));
		assertTrue(value.equals(factory.createFromString(unknown, "kept as written")));
		// assertEquals compares against the boxed Integer 42, so the result must be an Integer
		// equal to 42, not a Long or a String.
		assertEquals(42, factory.createFromString(count, "42"));
	}

}
