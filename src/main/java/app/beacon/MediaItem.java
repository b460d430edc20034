/*
 * Holds one picture-list entry as three public fields set by the constructor. The getters return
 * those fields unchanged, and other code may also assign the fields directly.
 */
package app.beacon;

/**
 * One entry of a picture list: its url (a local path for gallery picks), its name ("local" for
 * gallery picks) and whether it is a video.
 */
public class MediaItem {
    public String url, name;
    public boolean video;

    public MediaItem(String url, String name, boolean video) {
        this.url = url;
        this.name = name;
        this.video = video;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public boolean isVideo() {
        return video;
    }
}
