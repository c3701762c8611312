/*
 * Pins the URI and string rules of WelmeVexCoreUtil's nested helpers on concrete inputs. Extension
 * and authority checks are case-sensitive, and a null expected value matches a URI that has none.
 * Pathmap URIs under UML_PROFILES count as UML profiles, but an http URI ending in .uml does not.
 * toRemoteURI turns platform resource and plugin URIs into http URIs and leaves file URIs as they
 * are. The string lookup tolerates null entries but never finds a null string.
 */
package org.welmevex.core.lib.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.Test;
import org.welmevex.core.lib.util.WelmeVexCoreUtil.StringUtil;
import org.welmevex.core.lib.util.WelmeVexCoreUtil.URIUtil;

public class WelmeVexCoreUtilTest {

	@Test
	void uriAndStringRules() {
		URI profile = URI.createURI("pathmap://UML_PROFILES/My.profile.uml");
		assertTrue(URIUtil.fileExtensionEquals(profile, "uml"));
		assertFalse(URIUtil.fileExtensionEquals(profile, "UML"));
		assertTrue(URIUtil.fileExtensionEquals(URI.createURI("http://a/b"), null));
		assertTrue(URIUtil.authorityEquals(profile, "UML_PROFILES"));
		// a/b is a relative URI with no authority, which a null expected authority matches.
		assertTrue(URIUtil.authorityEquals(URI.createURI("a/b"), null));
		assertTrue(URIUtil.isPathMapURI(profile));
		assertTrue(URIUtil.isFileURI(URI.createFileURI("/tmp/a.uml")));
		assertFalse(URIUtil.schemeEquals(URI.createURI("a/b"), "http"));
		assertTrue(URIUtil.uriStartsWith(profile, "pathmap://UML"));
		assertFalse(URIUtil.uriStartsWith(null, "pathmap"));
		assertTrue(URIUtil.isUMLProfileURI(profile));
		assertFalse(URIUtil.isUMLProfileURI(URI.createURI("http://a/b.uml")));
		assertTrue(URIUtil.isHTTPURI(URI.createURI("http://a/b")));
		// This is the String overload: https is not the http scheme, so the result is false, and a
		// null string throws IllegalArgumentException instead.
		assertFalse(URIUtil.isHTTPURI("https://a/b"));
		assertThrows(IllegalArgumentException.class, () -> URIUtil.isHTTPURI((String) null));

		assertEquals("http://p/m/a.uml", URIUtil.toRemoteURI("platform:/resource/p/m/a.uml").toString());
		assertEquals("http://plug/a.ecore", URIUtil.toRemoteURI("platform:/plugin/plug/a.ecore").toString());
		assertEquals("file:/a.uml", URIUtil.toRemoteURI(URI.createURI("file:/a.uml")).toString());

		assertTrue(StringUtil.stringIsInArray("b", new String[] { null, "a", "b" }));
		// A null string is not found even in an array holding null, while the line above shows
		// null entries are passed over without error.
		assertFalse(StringUtil.stringIsInArray(null, new String[] { null }));
		assertFalse(StringUtil.stringIsInArray("c", new String[] { "a" }));
	}

}
