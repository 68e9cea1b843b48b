// Stand-in for the FFmpeg Android library's callback (com.coder.ffmpeg.call.IFFmpegCallBack):
// only the members M3u8MergeServer implements.
package com.coder.ffmpeg.call;

public interface IFFmpegCallBack {
    void onStart();

    void onProgress(int progress, long pts);

    void onComplete();

    void onCancel();

    void onError(int code, String msg);
}
