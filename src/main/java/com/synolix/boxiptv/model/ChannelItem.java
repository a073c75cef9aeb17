/*
 * An immutable holder for one live channel: the constructor stores twelve strings and each getter
 * returns its field unchanged, with no parsing or checks, so numeric-looking values such as the
 * number, the archive flag and the archive duration stay text that callers must convert
 * themselves.
 */
package com.synolix.boxiptv.model;

/**
 * A live stream as get_live_streams sends it. Every value is kept as text.
 */
public class ChannelItem {

    private String num;
    private String name;
    private String streamType;
    private String streamId;
    private String streamIcon;
    private String epgChannelId;
    private String added;
    private String categoryId;
    private String customSid;
    private String tvArchive;
    private String directSource;
    private String tvArchiveDuration;

    /**
     * All twelve parameters are strings in one fixed order, so arguments passed in the wrong
     * position still compile and are stored silently; nothing here rejects a null.
     */
    public ChannelItem(String num, String name, String streamType, String streamId, String streamIcon,
                       String epgChannelId, String added, String categoryId, String customSid,
                       String tvArchive, String directSource, String tvArchiveDuration) {
        this.num = num;
        this.name = name;
        this.streamType = streamType;
        this.streamId = streamId;
        this.streamIcon = streamIcon;
        this.epgChannelId = epgChannelId;
        this.added = added;
        this.categoryId = categoryId;
        this.customSid = customSid;
        this.tvArchive = tvArchive;
        this.directSource = directSource;
        this.tvArchiveDuration = tvArchiveDuration;
    }

    public String getNum() {
        return num;
    }

    public String getName() {
        return name;
    }

    public String getStreamType() {
        return streamType;
    }

    /**
     * SpeedTestActivity puts this id after the password in a live URL, so an id of 101 with the
     * format ts ends the URL in /101.ts.
     */
    public String getStreamId() {
        return streamId;
    }

    public String getStreamIcon() {
        return streamIcon;
    }

    public String getEpgChannelId() {
        return epgChannelId;
    }

    public String getAdded() {
        return added;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCustomSid() {
        return customSid;
    }

    public String getTvArchive() {
        return tvArchive;
    }

    public String getDirectSource() {
        return directSource;
    }

    public String getTvArchiveDuration() {
        return tvArchiveDuration;
    }
}
