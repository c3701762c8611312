/*
 * Static URI and string predicates, plus a rewrite of Eclipse platform URIs into http URIs,
 * grouped in two nested classes.
 */
package org.welmevex.core.lib.util;

import org.eclipse.emf.common.util.URI;

/**
 * Class WelmeVexCoreUtil provides static helper methods.
 *
 */
public class WelmeVexCoreUtil {


	public static class URIUtil {
		
		public static final String PROFILE_EXTENSION = ".profile.uml";
		
		public static boolean fileExtensionEquals(URI uri, String fileExtension) {
			// A null extension matches only a URI with no file extension; otherwise the strings
			// must be equal, e.g. "ecore" matches a.ecore.
			if (fileExtension == null) {
				if (uri.fileExtension() == null) {
					return true;
				} else {
					return false;
				}
			} else {
				return fileExtension.equals(uri.fileExtension());
			}
		}
		
		public static boolean authorityEquals(URI uri, String authority) {
			if (authority == null) {
				if (uri.authority() == null) {
					return true;
				} else {
					return false;
				}
			} else {
				return authority.equals(uri.authority());
			}
		}
		
		public static boolean uriStartsWith(URI uri, String start) {
			if (uri == null) return false;
			return uri.toString().startsWith(start);
		}
		
		public static boolean isPathMapURI(URI uri) {
			return schemeEquals(uri, "pathmap");
		}
		
		public static boolean isFileURI(URI uri) {
			return schemeEquals(uri, "file");
		}
		
		public static boolean schemeEquals(URI uri, String scheme) {
			// The scheme argument must not be null; a URI without a scheme yields false.
			return scheme.equals(uri.scheme());
		}
		
		public static boolean isHTTPURI(URI uri) {
			if (uri == null) {
				throw new IllegalArgumentException("URI must not be null.");
			}
			return isHTTPURI(uri.toString());
		}
		
		public static boolean isHTTPURI(final String uri) {
			if (uri == null) {
				throw new IllegalArgumentException("URI must not be null.");
			}
			return uri.startsWith("http://");
		}
		
		public static URI toRemoteURI(final URI uri) {
			if (uri == null) {
				throw new IllegalArgumentException("URI must not be null.");
			}
			return toRemoteURI(uri.toString());
		}
		
		public static URI toRemoteURI(final String uriString) {
			
			if (uriString == null) {
				throw new IllegalArgumentException("URI must not be null.");
			}
			
			String uriStringRemote = null;
			
			final String replaceString = "http://";
			
			if (uriString.startsWith("platform:/resource/")) {
				uriStringRemote = uriString.replace("platform:/resource/", replaceString);
			} else if (uriString.startsWith("platform:/plugin/")) {
				uriStringRemote = uriString.replace("platform:/plugin/", replaceString);
			} else {
				uriStringRemote = uriString;
			}
			
			return URI.createURI(uriStringRemote);
			
		}
		
		public static boolean isUMLProfileURI(URI uri) {
			if (uri == null) {
				throw new IllegalArgumentException("URI must not be null.");
			}
			// Matches on the ending of the whole string, so "a/b.profile.uml" is true, whereas the
			// URI's file extension alone would be just "uml".
			return uri.toString().endsWith(PROFILE_EXTENSION);
		}
		
	}
	
	public static class StringUtil {
		
		public static boolean stringIsInArray(String str, String[] stringArray) {
			// A null string is never found; null array entries never match because equals(null) is
			// false, while a null array throws NullPointerException.
			if (str == null) return false;
			for (String currentString : stringArray) {
				if (str.equals(currentString)) {
					return true;
				}
			}
			return false;
		}
		
	}
	
}
