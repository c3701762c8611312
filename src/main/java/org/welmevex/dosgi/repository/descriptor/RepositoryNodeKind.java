/*
 * The two kinds a repository node can have, bound as an XML enumeration.
 */
package org.welmevex.dosgi.repository.descriptor;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum RepositoryNodeKind {

	FILE, DIR;

}
