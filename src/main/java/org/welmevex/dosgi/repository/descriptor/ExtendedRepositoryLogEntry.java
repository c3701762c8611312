/*
 * Adds no fields to RepositoryLogEntry; it is the type getExtendedLogEntry returns.
 */
package org.welmevex.dosgi.repository.descriptor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ExtendedRepositoryLogEntry extends RepositoryLogEntry {

}
