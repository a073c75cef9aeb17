/*
 * An immutable holder for one series: the constructor stores sixteen strings and each getter
 * returns its field unchanged, so dates, ratings and run times stay text and any number or date
 * parsing falls to the caller.
 */
package com.synolix.boxiptv.model;

/**
 * A series as get_series sends it. Every value is kept as text.
 */
public class SeriesItem {

    private String num;
    private String name;
    private String seriesId;
    private String cover;
    private String plot;
    private String cast;
    private String director;
    private String genre;
    private String releaseDate;
    private String lastModified;
    /**
     * The plain rating and the five-based rating are two separate fields; nothing here converts
     * one into the other or checks that they agree.
     */
    private String rating;
    private String rating5Based;
    private String backdropPath;
    private String youtubeTrailer;
    private String episodeRunTime;
    private String categoryId;

    /**
     * Sixteen string parameters in one fixed order: two swapped arguments, for example plot and
     * cast, still compile and land in the wrong fields. No argument is checked for null.
     */
    public SeriesItem(String num, String name, String seriesId, String cover, String plot, String cast,
                      String director, String genre, String releaseDate, String lastModified,
                      String rating, String rating5Based, String backdropPath, String youtubeTrailer,
                      String episodeRunTime, String categoryId) {
        this.num = num;
        this.name = name;
        // The series is identified by this seriesId, not by a streamId as ChannelItem and
        // StreamItem are.
        this.seriesId = seriesId;
        this.cover = cover;
        this.plot = plot;
        this.cast = cast;
        this.director = director;
        this.genre = genre;
        this.releaseDate = releaseDate;
        this.lastModified = lastModified;
        this.rating = rating;
        this.rating5Based = rating5Based;
        this.backdropPath = backdropPath;
        this.youtubeTrailer = youtubeTrailer;
        this.episodeRunTime = episodeRunTime;
        this.categoryId = categoryId;
    }

    public String getNum() {
        return num;
    }

    public String getName() {
        return name;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public String getCover() {
        return cover;
    }

    public String getPlot() {
        return plot;
    }

    public String getCast() {
        return cast;
    }

    public String getDirector() {
        return director;
    }

    public String getGenre() {
        return genre;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public String getLastModified() {
        return lastModified;
    }

    public String getRating() {
        return rating;
    }

    public String getRating5Based() {
        return rating5Based;
    }

    public String getBackdropPath() {
        return backdropPath;
    }

    public String getYoutubeTrailer() {
        return youtubeTrailer;
    }

    public String getEpisodeRunTime() {
        return episodeRunTime;
    }

    public String getCategoryId() {
        return categoryId;
    }
}
