package com.synolix.boxiptv.model;

/**
 * A saved profile as AccountStore keeps it. Username, password and server URL are held encrypted
 * (Encrypt.encrypt); the name is kept as typed and is the key screens look profiles up by.
 */
public class Account {

    private String id;
    private String name;
    private String username;
    private String password;
    private String serverUrl;

    /**
     * Nothing here encrypts: username, password and serverUrl must already be Encrypt.encrypt
     * output. The name is stored as passed.
     */
    public Account(String id, String name, String username, String password, String serverUrl) {
        this.id = id;
        this.name = name;
        this.username = username;
        this.password = password;
        this.serverUrl = serverUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Encrypted form; Encrypt.decrypt gives the text a URL needs.
     */
    public String getPassword() {
        return password;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
