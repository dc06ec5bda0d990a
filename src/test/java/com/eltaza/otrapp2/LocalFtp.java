package com.eltaza.otrapp2;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.util.Collections;

/**
 * Test helper: an FTP server (Apache FtpServer) on loopback with one user, for the app's FTP
 * settings.
 */
public final class LocalFtp {

    public static final String USER = "otr";
    public static final String PASSWORD = "ftp-geheim";

    final FtpServer server;
    final int port;

    LocalFtp(File home) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 leaves the choice of a free port to the system, so the real port is only known
        // once the server has started.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(home.getAbsolutePath());
        // WritePermission is the user's only authority; it is what allows uploads into the home
        // directory.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        // The user is saved into the manager set just above, so the server created next knows the
        // login.
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        // The port is read from the listener registered as "default", after start.
        port = factory.getListener("default").getPort();
    }

    void stop() {
        server.stop();
    }
}
