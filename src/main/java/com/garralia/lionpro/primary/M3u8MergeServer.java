package com.garralia.lionpro.primary;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;

import merge.MergeJob;

import com.coder.ffmpeg.call.IFFmpegCallBack;
import com.coder.ffmpeg.jni.FFmpegCommand;
import com.coder.ffmpeg.utils.FFmpegUtils;

import hls.download.DownloadTask.DownloadTaskInfo;
import hls.download.M3u8Downloader;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

public class M3u8MergeServer extends Service {
	
	private MergeBinder binder;
	/**
	 * The queue is static, so every service instance shares it. It is also the monitor for wait
	 * and notifyAll.
	 */
	private static ConcurrentLinkedQueue<MergeJob> taskQueue=new ConcurrentLinkedQueue<MergeJob>();
	
	
	/**
	 * Each binder starts its own worker thread, which ends when the service is destroyed; jobs
	 * still queued wait for the next service's worker.
	 */
	public class MergeBinder extends Binder{
		private final MergeWorker worker = new MergeWorker();

		public MergeBinder(){
			worker.start();
		}
		
		public void enqueue(String input,String output,DownloadTaskInfo task){
			synchronized (taskQueue) {
				MergeJob mj = new MergeJob();
				mj.inputPath = input;
				mj.outputPath = output;
				mj.task = task;
				taskQueue.add(mj);
				// Wakes the worker if it is waiting on an empty queue.
				taskQueue.notifyAll();
			}
		}
		
		// Takes queued jobs one by one and concatenates the segments with FFmpeg.
		private class MergeWorker extends Thread implements IFFmpegCallBack{
			
			@Override
			public void onStart() {
				// Marks the task as being packed (downloadedBytes 100) when FFmpeg starts the merge.
				currentTask.downloadedBytes = 100;
			}

			@Override
			public void onProgress(int progress, long pts) {
			}

			@Override
			public void onComplete() {
				
			}

			@Override
			public void onCancel() {
				
			}

			@Override
			public void onError(int code, String msg) {
				failed = true;
			}
			
			private DownloadTaskInfo currentTask;
			private boolean failed;
			@Override
			public void run() {
				while(true){
					MergeJob mj = null;
					try {
						synchronized (taskQueue) {
							// After a wait, the loop goes round again and polls, so a wake-up with
							// nothing queued just waits again.
							if(!taskQueue.isEmpty()){
								mj = taskQueue.poll();
							}else{
								taskQueue.wait();
							}
						}
						if(mj!=null){
							currentTask = mj.task;
							// The output file is checked as soon as runCmd returns. If it exists,
							// the task is reported finished with arg1 200, progress set to total,
							// and the merged size; otherwise, or after an FFmpeg error, it is
							// reported failed with arg1 100.
							failed = false;
							FFmpegCommand.INSTANCE.runCmd(FFmpegUtils.INSTANCE.concatVideo(
									mj.inputPath, mj.outputPath), this);
							
							File outputVideo = new File(mj.outputPath);
							if(!failed && outputVideo.exists()){
								Message msg = new Message();
								currentTask.downloadedBytes = currentTask.totalBytes;
								currentTask.size = outputVideo.length();
								msg.arg1 = 200;
								msg.obj = currentTask;  
								M3u8Downloader.uiHandler.sendMessage(msg);
								
							}else{
								Message msg = new Message();
								msg.arg1 = 100;
								msg.obj = currentTask;
								M3u8Downloader.uiHandler.sendMessage(msg);
							}
						}
					} catch (InterruptedException e) {
						// The service was destroyed.
						return;
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		if(binder!=null){
			return binder;
		}
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onBind returns this binder, so the worker starts when the service is created.
		binder = new MergeBinder();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		binder.worker.interrupt();
	}
}
