package com.synolix.boxiptv.model;

/**
 * The four multi-screen panes (p1..p4) saved for a profile: each pane's channel title and stream
 * URL, null for a pane with nothing saved.
 */
public class MultiScreenChannels {

    private String nameP1, nameP2, nameP3, nameP4;
    private String urlP1, urlP2, urlP3, urlP4;

    /**
     * Arguments pair name and URL per pane (name, url, name, url ...), while the fields are
     * grouped by kind. All are strings, so a swapped pair still compiles.
     */
    public MultiScreenChannels(String nameP1, String urlP1, String nameP2, String urlP2,
                               String nameP3, String urlP3, String nameP4, String urlP4) {
        this.nameP1 = nameP1;
        this.urlP1 = urlP1;
        this.nameP2 = nameP2;
        this.urlP2 = urlP2;
        this.nameP3 = nameP3;
        this.urlP3 = urlP3;
        this.nameP4 = nameP4;
        this.urlP4 = urlP4;
    }

    public String getNameP1() {
        return nameP1;
    }

    public String getNameP2() {
        return nameP2;
    }

    public String getNameP3() {
        return nameP3;
    }

    public String getNameP4() {
        return nameP4;
    }

    public String getUrlP1() {
        return urlP1;
    }

    public String getUrlP2() {
        return urlP2;
    }

    public String getUrlP3() {
        return urlP3;
    }

    public String getUrlP4() {
        return urlP4;
    }
}
