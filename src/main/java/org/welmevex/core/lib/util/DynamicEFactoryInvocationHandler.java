/*
 * Backs a dynamic proxy with one string: the proxy's toString returns it, equals compares against
 * it, and any other method returns null.
 */
package org.welmevex.core.lib.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class DynamicEFactoryInvocationHandler implements InvocationHandler {

	private String value;

	public DynamicEFactoryInvocationHandler(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if ("equals".equals(name)) {
			Object arg = args[0];
			// Two such proxies are equal when their handlers hold equal strings; otherwise the
			// argument itself is compared, so a proxy holding "a" also equals the plain string
			// "a".
			if (arg instanceof Proxy) {
				if (Proxy.getInvocationHandler(arg) instanceof DynamicEFactoryInvocationHandler) {
					return getValue().equals(((DynamicEFactoryInvocationHandler) Proxy.getInvocationHandler(arg)).getValue());
				}
			}
			
			return getValue().equals(args[0]);
		}
		if ("toString".equals(name)) {
			return getValue();
		}
		return null;
	}

}
