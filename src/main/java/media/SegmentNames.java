package media;

/** Names of the HLS segment files in a download folder: the segment's position, "0", "1", ... */
public class SegmentNames {

    public static boolean isSegmentName(String fileName) {
        return fileName.matches("[0-9]+");
    }
}
