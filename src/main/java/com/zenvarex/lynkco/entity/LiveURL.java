/*
 * Holds the two live-view links read from an XML document whose root element is LIST, one for
 * movie mode and one for photo mode. XStream maps the MovieLiveViewLink and PhotoLiveViewLink
 * elements to the fields through their aliases.
 */
package com.zenvarex.lynkco.entity;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Objects;

/**
 * description : 在线视频/照片的直播路径
 */
@XStreamAlias("LIST")
public class LiveURL {

    /**
     * The alias must match the XML element name exactly, including case. The field can be renamed
     * freely as long as the alias stays the same.
     */
    @XStreamAlias("MovieLiveViewLink")
    private String movieLiveViewLink;

    @XStreamAlias("PhotoLiveViewLink")
    private String photoLiveViewLink;

    public String getMovieLiveViewLink() {
        return movieLiveViewLink;
    }

    public void setMovieLiveViewLink(String movieLiveViewLink) {
        this.movieLiveViewLink = movieLiveViewLink;
    }

    public String getPhotoLiveViewLink() {
        return photoLiveViewLink;
    }

    public void setPhotoLiveViewLink(String photoLiveViewLink) {
        this.photoLiveViewLink = photoLiveViewLink;
    }

    /**
     * Two instances are equal when both links match. A null link equals another null link through
     * Objects.equals.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof LiveURL)) return false;
        LiveURL that = (LiveURL) object;
        return Objects.equals(movieLiveViewLink, that.movieLiveViewLink) &&
                Objects.equals(photoLiveViewLink, that.photoLiveViewLink);
    }

    @Override
    public int hashCode() {
        return Objects.hash(movieLiveViewLink, photoLiveViewLink);
    }

    @Override
    public String toString() {
        return "NovaLive{" +
                "movieLiveViewLink='" + movieLiveViewLink + '\'' +
                ", photoLiveViewLink='" + photoLiveViewLink + '\'' +
                '}';
    }

}
