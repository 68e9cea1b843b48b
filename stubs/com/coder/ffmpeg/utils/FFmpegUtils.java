// Stand-in for the FFmpeg Android library's command builder (com.coder.ffmpeg.utils.FFmpegUtils):
// only concatVideo, which M3u8MergeServer calls.
package com.coder.ffmpeg.utils;

public class FFmpegUtils {
    public static final FFmpegUtils INSTANCE = new FFmpegUtils();

    /** Joins the files named in a concat list (lines "file 'name'") into output without re-encoding. */
    public String[] concatVideo(String input, String output) {
        return new String[]{"ffmpeg", "-y", "-f", "concat", "-safe", "0", "-i", input, "-c", "copy", output};
    }
}
