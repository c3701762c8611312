/*
 * Builds a repository session from credentials held in two environment variables. The session is
 * created on the first getSession call and kept in a field for reuse. It gets a generated UUID id
 * and two key/value properties: one for the user name and one for the password.
 */
package org.welmevex.core.envauth;

import java.util.List;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.welmevex.core.lib.ISessionProvider;
import org.welmevex.dosgi.repository.descriptor.Property;
import org.welmevex.dosgi.repository.descriptor.Session;

public class EnvironmentVariableSessionProvider implements ISessionProvider {

    private static final String WELMEVEX_REPOSITORY_USERNAME = "WELMEVEX_REPOSITORY_USERNAME";
    private static final String WELMEVEX_REPOSITORY_PASSWORD = "WELMEVEX_REPOSITORY_PASSWORD";
    private Session session = null;

    public EnvironmentVariableSessionProvider() {
    }

    @Override
    public Session getSession() {
        // A null field means no session has been built yet, so each call reads the environment
        // again and returns null until both variables are set.
        if (session == null) {
            createSession();
        }
        return session;
    }

    // Leaves the session null unless both environment variables are set.
    private void createSession() {
        String user = System.getenv(WELMEVEX_REPOSITORY_USERNAME);
        String pswd = System.getenv(WELMEVEX_REPOSITORY_PASSWORD);
        if (user != null && pswd != null) {
            session = createSession(user, pswd);
        }
    }

    private Session createSession(String user, String pswd) {
        Session session = new Session();
        // Caching gives each provider instance one id once a session exists.
        session.setId(EcoreUtil.generateUUID());
        Property propertyUserName = new Property();
        propertyUserName.setKey("username");
        propertyUserName.setValue(user);
        Property propertyPassword = new Property();
        propertyPassword.setKey("password");
        propertyPassword.setValue(pswd);
        List<Property> properties = session.getProperties();
        properties.add(propertyUserName);
        properties.add(propertyPassword);
        return session;
    }

}
