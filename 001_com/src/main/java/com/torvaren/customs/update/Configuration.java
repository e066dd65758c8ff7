/*
 * Mutable holder passed through an update run. unzip fills fileName and unzippedTo, and the caller
 * fills port, host, the Hibernate session, the session context and the type factory.
 */
package com.torvaren.customs.update;

import com.torvaren.configurator.context.SessionContext;

import org.configurator.TypeFactory;
import org.hibernate.Session;

public class Configuration {
    /**
     * This is -1 until a caller sets it.
     */
    private int port = -1;
    private String host = null;
    private Session session = null;
    private SessionContext context = null;
    private TypeFactory typeFactory = null;
    /**
     * Directory name relative to the updates root; parse joins it back onto that root.
     */
    private String unzippedTo = null;
    /**
     * Archive name relative to the updates root, as read from the instance's fileName field.
     */
    private String fileName = null;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public TypeFactory getTypeFactory() {
        return typeFactory;
    }

    public void setTypeFactory(TypeFactory typeFactory) {
        this.typeFactory = typeFactory;
    }

    public String getUnzippedTo() {
        return unzippedTo;
    }

    public void setUnzippedTo(String unzippedTo) {
        this.unzippedTo = unzippedTo;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public SessionContext getContext() {
        return context;
    }

    public void setContext(SessionContext context) {
        this.context = context;
    }
}
