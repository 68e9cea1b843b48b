package hls.download;

/**
 * What the sniffer learned of an HLS playlist: the playlist itself (sourceUrl), the media
 * playlist of a master playlist's first variant (streamUrl), and whether the master keeps its
 * audio in a stream of its own that would need merging (merge).
 */
public class SniffInfo {
    public String sourceUrl;
    public String streamUrl;
    public Boolean merge = Boolean.FALSE;
}
