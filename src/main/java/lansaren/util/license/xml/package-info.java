/**
 * Puts every license element in one qualified namespace, and maps only explicitly annotated
 * fields, since the accessor type is NONE.
 */
@XmlSchema(namespace = "http://xml.deltixlab.com/internal/licenseserver", elementFormDefault = XmlNsForm.QUALIFIED)
@XmlAccessorType(XmlAccessType.NONE)
package lansaren.util.license.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
