/*
 * An immutable holder for one film: the constructor stores twelve strings and each getter returns
 * its field unchanged. It shares the number, name, type, id, icon, added, category, custom id and
 * direct-source fields with ChannelItem, and has ratings and a container extension in place of the
 * guide and archive fields.
 */
package com.synolix.boxiptv.model;

/**
 * A VOD stream (film) as get_vod_streams sends it. Every value is kept as text.
 */
public class StreamItem {

    private String num;
    private String name;
    private String streamType;
    private String streamId;
    private String streamIcon;
    private String rating;
    private String rating5Based;
    private String added;
    private String categoryId;
    /**
     * Kept as sent, like every other field, with no check of its form.
     */
    private String containerExtension;
    private String customSid;
    private String directSource;

    /**
     * Twelve string parameters in one fixed order; arguments in the wrong position still compile,
     * and none is checked for null.
     */
    public StreamItem(String num, String name, String streamType, String streamId, String streamIcon,
                      String rating, String rating5Based, String added, String categoryId,
                      String containerExtension, String customSid, String directSource) {
        this.num = num;
        this.name = name;
        this.streamType = streamType;
        this.streamId = streamId;
        this.streamIcon = streamIcon;
        this.rating = rating;
        this.rating5Based = rating5Based;
        this.added = added;
        this.categoryId = categoryId;
        this.containerExtension = containerExtension;
        this.customSid = customSid;
        this.directSource = directSource;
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

    public String getStreamId() {
        return streamId;
    }

    public String getStreamIcon() {
        return streamIcon;
    }

    public String getRating() {
        return rating;
    }

    public String getRating5Based() {
        return rating5Based;
    }

    public String getAdded() {
        return added;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getContainerExtension() {
        return containerExtension;
    }

    public String getCustomSid() {
        return customSid;
    }

    public String getDirectSource() {
        return directSource;
    }
}
