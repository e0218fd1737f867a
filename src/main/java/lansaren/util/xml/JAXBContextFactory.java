/*
 * Creates JAXB contexts for a package path with this class's own class loader rather than the
 * thread's context loader.
 */
package lansaren.util.xml;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class JAXBContextFactory {
    public static JAXBContext newInstance (String contextPath) throws JAXBException {
        return JAXBContext.newInstance (contextPath, JAXBContextFactory.class.getClassLoader ());
    }
}
