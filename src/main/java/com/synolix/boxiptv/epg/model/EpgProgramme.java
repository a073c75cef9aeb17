package com.synolix.boxiptv.epg.model;

/**
 * One programme of the XMLTV guide (epg.xml). start and stop are kept as yyyyMMddHHmmss, the
 * XMLTV times without their zone offset; channel is the epg_channel_id of the live stream.
 */
public class EpgProgramme {

    private String channel;
    private String start;
    private String stop;
    private String title;
    private String description;

    /**
     * EPGActivity compares start and stop as text, so they must stay in the full 14-digit
     * yyyyMMddHHmmss form.
     */
    public EpgProgramme(String channel, String start, String stop, String title, String description) {
        this.channel = channel;
        this.start = start;
        this.stop = stop;
        this.title = title;
        this.description = description;
    }

    public String getChannel() {
        return channel;
    }

    public String getStart() {
        return start;
    }

    public String getStop() {
        return stop;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
