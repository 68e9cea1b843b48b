/*
 * Plays a local video file full screen, or, when the intent's "m3u8" extra is set, an HLS stream
 * whose playlist and segments are served from downloaded files by a local HTTP proxy. Button
 * clicks, seek gestures and MediaPlayer callbacks mostly post integer codes to a main-looper
 * Handler, which drives the player and shows or hides the two control bars. The playing, buffering
 * and menuShown flags, duration and bufferPercent are shared between the callbacks and the
 * handler. onCreate must start the proxy and build the layout before message 1001 creates the
 * player and its surface.
 */
package com.garralia.lionpro.primary;

import app.ui.PlaybackSeekBar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garralia.lionpro.toys.CommonBackButton;

import eddy.browser.lionpro.R;

import hls.download.DataStoreHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.util.ActionCallback;
import app.util.ViewFactory;
import app.util.ToastUtils;
import app.util.ViewUtils;

import httpserver.HttpRequest;
import httpserver.HttpResponse;
import httpserver.ProxyServer;

public class LookVideo extends Activity {
	/**
	 * Set by the info listener; while true, play/pause clicks and seek ends are ignored.
	 */
	private boolean buffering;
	/**
	 * True while the top and bottom bars are visible; menuToggleListener reads it to choose
	 * between hiding and showing them.
	 */
	private boolean menuShown;
	private boolean playing;
	private String videoPath;
	private String videoName;
	private Context context;
	private FrameLayout rootLayout;
	private FrameLayout topBar;
	private LinearLayout bottomBar;
	private ImageView playButton;
	private TextView positionText;
	private TextView durationText;
	/**
	 * Created only in HLS mode, and stopped in onDestroy only in that mode.
	 */
	private ProxyServer proxyServer;
	
	private SurfaceView surfaceView;
	private PlaybackSeekBar seekBar;
	private MediaPlayer mediaPlayer;
	
	/**
	 * Length in milliseconds, read after prepare in message 1001; the progress bar and seek
	 * clamping use it.
	 */
	private int duration;
	
	private boolean isM3u8;
	
	private void stopProxyServer(){
		if(proxyServer!=null)
			proxyServer.stop();
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links, so the check is on the real location. A
	 * file matches when it equals base or starts with base plus a separator; the separator keeps
	 * "/data/vx" from passing for base "/data/v". A null base stands for the current directory.
	 */
	private static boolean isWithin(File base, File file) throws IOException{
		String basePath=(base!=null?base:new File("")).getCanonicalPath();
		String path=file.getCanonicalPath();
		if(path.equals(basePath))
			return true;
		String prefix=basePath.endsWith(File.separator)?basePath:basePath+File.separator;
		return path.startsWith(prefix);
	}
	
	/**
	 * Turns milliseconds into [h:]mm:ss, where hours appear only when nonzero and are not padded.
	 * For example, 3725000 gives hour 1, minute 125000/60000 = 2 and second 5000/1000 = 5, so the
	 * result is "1:02:05".
	 */
	private String formatTime(int time){
		StringBuffer sb=new StringBuffer();
		int hour=time/3600000;
		if(hour>0){
			sb.append(hour);
			sb.append(':');
		}
		int minute=(time%3600000)/60000;
		if(minute>=10){
			sb.append(minute);
			sb.append(':');
		}else{
			sb.append(0);
			sb.append(minute);
			sb.append(':');
		}
		
		int second=(time%60000)/1000;
		if(second>=10)
			sb.append(second);
		else{
			sb.append(0);
			sb.append(second);
		}
		return sb.toString();
	}
	
	/**
	 * The surface is removed only when a player existed, because only then was it added by message
	 * 1001.
	 */
	private void releasePlayerAndFinish(){
		if(mediaPlayer!=null){
			mediaPlayer.release();
			mediaPlayer=null;
			rootLayout.removeView(surfaceView);
		}
		finish();
	}
	
	// Drives playback and the visibility of the control bars through message codes.
	private Handler handler=new Handler(Looper.getMainLooper()){

		// 1001 creates the player and starts it, 1002 plays, 1003 pauses, 1004 is the progress
		// tick, 1005 and 1006 mark buffering, 1007 handles completion, 1010 shows the bars with
		// auto-hide, 1011 hides them, and 1012 shows them without auto-hide.
		@Override
		public void handleMessage(Message msg) {
			
			// A fresh player is built each time, so playback can start again after 1007 or an
			// error has released the previous one.
			if(msg.what==1001){
				try{
					if(mediaPlayer!=null)
						mediaPlayer.release();
					mediaPlayer=new MediaPlayer();
					mediaPlayer.setOnCompletionListener(completionListener);
					mediaPlayer.setOnErrorListener(errorListener);
					mediaPlayer.setOnPreparedListener(preparedListener);
					mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
					mediaPlayer.setDataSource(videoPath);
					surfaceView=new SurfaceView(context);
					surfaceView.setLayoutParams(ViewUtils.frameParams(-1,-1,Gravity.FILL));
					surfaceView.getHolder().addCallback(surfaceCallback);
					// Index 0 puts the surface underneath the top and bottom bars. The display
					// itself is attached later, in surfaceCreated.
					rootLayout.addView(surfaceView, 0);
					// prepare() is synchronous on the main thread; in HLS mode this is where the
					// playlist is fetched from the proxy.
					mediaPlayer.prepare();
					mediaPlayer.start();
				}catch(Exception e){
					ViewUtils.logError("voide start play error:"+e.toString(), e);
					releasePlayerAndFinish();
				}
				try{
					// The duration is valid only after prepare, so the labels and seek bar are
					// filled here and then 1002 takes over.
					duration=mediaPlayer.getDuration();
					LookVideo.this.positionText.setText(
							formatTime(mediaPlayer.getCurrentPosition()));
					durationText.setText(formatTime(duration));
					seekBar.updateProgress(0, duration);
					handler.sendEmptyMessage(1002);
				}catch(Exception e){
					
				}
			}
			
			else if(msg.what==1002){
				// playing is set before 1004 is posted, so the tick loop runs; 1010 then arms the
				// 5-second auto-hide, because it checks playing.
				playing=true;
				mediaPlayer.start();
				playButton.setBackgroundResource(R.mipmap.icon_music_pause);
				handler.sendEmptyMessage(1004);
				handler.sendEmptyMessage(1010);
			}
			
			else if(msg.what==1003){
				// The 1004 loop stops at its next tick because playing is now false; 1012 keeps
				// the bars on screen while paused.
				playing=false;
				mediaPlayer.pause();
				playButton.setBackgroundResource(R.mipmap.icon_music_play);
				handler.sendEmptyMessage(1012);
			}
			
			else if(msg.what==1004){
				// Reschedules itself every 500 ms for as long as playback is running and a player
				// exists.
				if(!playing)
					return;
				if(mediaPlayer==null)
					return;
				int position=mediaPlayer.getCurrentPosition();
				positionText.setText(
						formatTime(position));
				seekBar.updateProgress(position, duration);
				seekBar.set_buff_data(bufferPercent);
				handler.sendEmptyMessageDelayed(1004, 500);
			}
			
			else if(msg.what==1005){
				// Buffering messages only swap the icon; the flag was already set by the info
				// listener.
				buffering=true;
				playButton.setBackgroundResource(R.mipmap.icon_music_play);
			}
			
			else if(msg.what==1006){
				buffering=false;
				playButton.setBackgroundResource(R.mipmap.icon_music_pause);
			}
			
			else if(msg.what==1007){
				// The player is released when playback ends, so the next play click finds
				// mediaPlayer null and restarts from the beginning through 1001.
				playing=false;
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer=null;
				playButton.setBackgroundResource(R.mipmap.icon_music_play);
				rootLayout.removeView(surfaceView);
				handler.sendEmptyMessage(1012);
			}
			
			else if(msg.what==1010){
				ViewUtils.logDebug("on show menu");
				menuShown=true;
				bottomBar.setVisibility(View.VISIBLE);
				topBar.setVisibility(View.VISIBLE);
				// Removing any pending hide first makes each show restart the full 5-second timer.
				handler.removeMessages(1011);
				if(playing)
					handler.sendEmptyMessageDelayed(1011, 5000);
			}
			
			else if(msg.what==1011){
				ViewUtils.logDebug("on hide menu");
				menuShown=false;
				bottomBar.setVisibility(View.INVISIBLE);
				topBar.setVisibility(View.GONE);
			}
			
			else if(msg.what==1012){
				// Unlike 1010, the bars stay until the next toggle, because no new hide is
				// scheduled.
				handler.removeMessages(1011);
				menuShown=true;
				bottomBar.setVisibility(View.VISIBLE);
				topBar.setVisibility(View.VISIBLE);
			}
		}
	};
	
	private View.OnClickListener menuToggleListener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if(menuShown){
				handler.sendEmptyMessage(1011);
			}else{
				handler.sendEmptyMessage(1010);
			}
		}
	};
	
	/**
	 * A black, clickable root frame toggles the bars. It holds a 38 dp translucent top bar with a
	 * back button and the title, and a bottom bar with the play button, position, seek bar and
	 * duration. The player made here is released and replaced when message 1001 runs.
	 */
	private void buildLayout(){
		rootLayout=new FrameLayout(context);
		rootLayout.setBackgroundColor(0xFF000000);
		rootLayout.setClickable(true);
		rootLayout.setOnClickListener(menuToggleListener);
		setContentView(rootLayout);
		mediaPlayer=new MediaPlayer();
		mediaPlayer.setOnCompletionListener(completionListener);
		mediaPlayer.setOnErrorListener(errorListener);
		mediaPlayer.setOnPreparedListener(preparedListener);
		mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
		
		topBar=ViewFactory.createFrameLayout(context, 
				ViewUtils.frameParams(-1,ViewUtils.dp(38),Gravity.TOP), 0x66000000, null);
		rootLayout.addView(topBar);
		topBar.addView(new CommonBackButton(context, new ActionCallback(){
			@Override
			public void onAction() {
				LookVideo.this.finish();
			}
		}), ViewUtils.frameParams(-2,-2,Gravity.CENTER_VERTICAL|Gravity.LEFT));
		
		// The horizontal margins keep the centred title clear of the back button on the left.
		topBar.addView(ViewFactory.createTextView(context,
				ViewUtils.frameMargins(-2,-2,Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL,
				ViewUtils.dp(80),0,ViewUtils.dp(60),0), this.videoName, 0xFFD0D0D0, 12, null));
		
		bottomBar=ViewFactory.createLinearLayout(context, 
				ViewUtils.frameParams(-1,-2,Gravity.BOTTOM),0, null);
		bottomBar.setBackgroundColor(0x88000000);
		bottomBar.setPadding(ViewUtils.dp(8), ViewUtils.dp(4), ViewUtils.dp(8), ViewUtils.dp(4));
		bottomBar.setGravity(Gravity.CENTER_VERTICAL);
		
		rootLayout.addView(bottomBar);
		playButton=ViewFactory.createImageView(context, 
				ViewUtils.sizeParams(ViewUtils.dp(26), ViewUtils.dp(26)), null,playPauseListener);
		playButton.setBackgroundResource(R.mipmap.icon_music_play);
		bottomBar.addView(playButton);
		positionText=new TextView(context);
		positionText.setLayoutParams(ViewUtils.linearMargins(-2, -2, ViewUtils.dp(8), 0, ViewUtils.dp(8), 0));
		positionText.setTextColor(0xFFFFFFFF);
		positionText.setTextSize(14);
		positionText.setText(formatTime(0));
		bottomBar.addView(positionText);
		
		seekBar=new PlaybackSeekBar(context,seekListener);
		// Weight 1 lets the seek bar fill the space between the two time labels.
		seekBar.setLayoutParams(ViewUtils.linearParams(-2,-1,1));
		// Stays unclickable until onPrepared enables it.
		seekBar.setClickable(false);
		bottomBar.addView(seekBar);
		
		
		durationText=new TextView(context);
		durationText.setLayoutParams(ViewUtils.linearMargins(-2, -2, ViewUtils.dp(8), 0, ViewUtils.dp(8), 0));
		durationText.setTextColor(0xFFFFFFFF);
		durationText.setTextSize(14);
		durationText.setText(formatTime(0));
		bottomBar.addView(durationText);
	}
	
	/**
	 * The last percentage from the buffering listener; each 1004 tick pushes it to the seek bar.
	 */
	private int bufferPercent;
	
	// Serves the downloaded playlist and TS segments to the player over a local HTTP server.
	private void startProxyServer(){
		proxyServer=new ProxyServer(new ProxyServer.ProxyServerListener(){

			@Override
			public void onServerStart() {
				ViewUtils.logDebug("on hs start");
			}

			@Override
			public void handleRequest(HttpRequest request, HttpResponse hresponse)
					throws Exception {
				// Requests outside "/m3u8" return without this code writing any response.
				if(!request.uri.startsWith("/m3u8"))
					return;
				
				ViewUtils.logDebug("req uri:"+request.uri);
				String p=request.uri;
				// For "/m3u8/abc/seg1.ts", dir is "abc" (between the second and the last slash)
				// and fileName is "seg1.ts". Deeper paths keep their inner slashes in dir.
				String dir=p.substring(p.indexOf('/', p.indexOf('/')+1)+1,request.uri.lastIndexOf('/'));
				p=request.uri;
				String fileName=p.substring(p.lastIndexOf('/')+1);
				ViewUtils.logDebug("dir:"+dir);
				ViewUtils.logDebug("f:"+fileName);
				// Everything is resolved under category directory 2000. For "/m3u8/../x/plist",
				// dir is "../x", so fdir falls outside the base and the request is dropped.
				File baseDir=DataStoreHolder.get().getCategoryDir(2000);
				File fdir=new File(baseDir,dir);
				ViewUtils.logDebug("fdir:"+fdir.getAbsolutePath());
				if(!isWithin(baseDir,fdir))
					return;
				if(!fdir.exists())
					return;
				// The name "plist" maps to the file called "playlist" in that directory; any other
				// name is served as a segment file.
				if(fileName.equals("plist")){
					File playlistFile=new File(fdir,"playlist");
					if(playlistFile.exists()){
						hresponse.setStatus(HttpResponse.HttpStatus.Code_200);
						hresponse.setContentType("application/x-mpegurl");
						// Headers are set and finish() is called before the body is copied to the
						// output stream in 8 KB chunks.
						hresponse.setContentLength(String.valueOf(playlistFile.length()));
						hresponse.finish();
						OutputStream os=hresponse.getOutputStream();
						try(FileInputStream fis=new FileInputStream(playlistFile)){
							int count=0;
							byte[] buffer=new byte[8192];
							while((count=fis.read(buffer))!=-1)
								os.write(buffer, 0, count);
						}
						ViewUtils.logDebug("发送清单完毕");
					}
				}else{
					
					// A requested range is only logged: the whole file is always sent with status
					// 200.
					if (request.range != null) {
						ViewUtils.logDebug("range:"+request.range.start+"-"+request.range.end);
					}
					File ts=new File(fdir,fileName);
					ViewUtils.logDebug("ts:"+ts.getAbsolutePath());
					// A second check keeps fileName itself inside fdir.
					if(!isWithin(fdir,ts))
						return;
					if(!ts.exists())
						return;
					hresponse.setStatus(HttpResponse.HttpStatus.Code_200);
					hresponse.setContentType("video/mp2ts");
					hresponse.setContentLength(String.valueOf(ts.length()));
					hresponse.finish();
					OutputStream os=hresponse.getOutputStream();
					try(FileInputStream fis=new FileInputStream(ts)){
						int count=0;
						byte[] buffer=new byte[8192];
						while((count=fis.read(buffer))!=-1)
							os.write(buffer, 0, count);
					}
					ViewUtils.logDebug("发送TS完毕:"+fileName);
				}
			}

			@Override
			public void onServerExit() {
				ViewUtils.logDebug("on hs exit");
			}
			
		});
		// The 200 ms sleep blocks the main thread. Combined with the 300 ms delay on message 1001,
		// the player's first request comes at least half a second after start().
		proxyServer.start();
		try{
			Thread.sleep(200);
		}catch(Exception e){}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// In HLS mode the file-exists check is skipped, and the path goes to setDataSource
		// unchanged.
		isM3u8=getIntent().getBooleanExtra("m3u8", false);
		videoName=getIntent().getStringExtra("name");
		videoPath=getIntent().getStringExtra("path");
		if(!isM3u8&&!new File(videoPath).exists()){
			ToastUtils.showToast(context, 
					context.getResources().getString(R.string.tip_file_not_exists2), true);
			finish();
			return ;
		}
		if(isM3u8)
			startProxyServer();
		buildLayout();
		if(isM3u8)
			handler.sendEmptyMessageDelayed(1001,300);
		else
			handler.sendEmptyMessage(1001);
		// On first start the bars hide after 5 seconds; playback's 1010 replaces this timer once
		// it runs.
		handler.sendEmptyMessageDelayed(1011,5000);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ViewUtils.logDebug("on destory");
		// This stops the progress loop before the player it reads is released.
		handler.removeMessages(1004);
		if(mediaPlayer!=null){
			mediaPlayer.release();
			mediaPlayer=null;
		}
		if(isM3u8)
			stopProxyServer();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Pausing goes through playPauseListener, which posts 1003 unless buffering.
		if(mediaPlayer!=null&&mediaPlayer.isPlaying())
			this.playPauseListener.onClick(null);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustVideoSize();
	}
	
	private View.OnClickListener playPauseListener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// With no player, as after completion or an error, a click starts playback again;
			// clicks during buffering do nothing.
			if(mediaPlayer==null)
				handler.sendEmptyMessage(1001);
			else{
				if(!buffering){
					if(playing)
						handler.sendEmptyMessage(1003);
					else
						handler.sendEmptyMessage(1002);
				}
			}
		}
	};
	
	private PlaybackSeekBar.SeekListener seekListener=new PlaybackSeekBar.SeekListener(){

		@Override
		public void onSeekStart(float progress) {
			handler.sendEmptyMessage(1012);
		}

		@Override
		public void onSeekEnd(float progress) {
			// The target is clamped to between 3 s and duration minus 3 s. For a 60000 ms video,
			// progress 0.99 gives 59400, clamped to 57000, and progress 0.02 gives 1200, raised to
			// 3000.
			if(buffering||!playing)
				return;
			int targetPosition=(int)(duration*progress);
			if(targetPosition<3000)
				targetPosition=3000;
			else if(targetPosition>duration-3000)
				targetPosition=duration-3000;
			mediaPlayer.seekTo(targetPosition);
			handler.sendEmptyMessage(1010);
		}
	};
	private MediaPlayer.OnPreparedListener preparedListener=new MediaPlayer.OnPreparedListener(){

		@Override
		public void onPrepared(MediaPlayer mp) {
			ViewUtils.logDebug("on prepared*****************************");
			// Seeking is enabled, and buffering info is listened for, only once the player is
			// prepared.
			seekBar.setClickable(true);
			adjustVideoSize();
			mp.setOnInfoListener(infoListener);
		}
	};
	
	private MediaPlayer.OnInfoListener infoListener=new MediaPlayer.OnInfoListener(){

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			// Returns true for every info code, whether or not it was handled.
			if(what==MediaPlayer.MEDIA_INFO_BUFFERING_START){
				buffering=true;
				handler.sendEmptyMessage(1005);
				
			}else if(what==MediaPlayer.MEDIA_INFO_BUFFERING_END){
				buffering=false;
				handler.sendEmptyMessage(1006);
			}
			return true;
		}
	};
	
	private MediaPlayer.OnErrorListener errorListener=new MediaPlayer.OnErrorListener(){

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// A player that was already released is ignored.
			if(mediaPlayer==null)
				return true;
			ViewUtils.logDebug("on error:"+what+":"+extra);
			mediaPlayer.release();
			mediaPlayer=null;
			ToastUtils.showToast(context, "无法播放此视频,请重试", false);
			releasePlayerAndFinish();
			return true;
		}
	};
	
	private MediaPlayer.OnCompletionListener completionListener=new MediaPlayer.OnCompletionListener(){

		@Override
		public void onCompletion(MediaPlayer mp) {
			ViewUtils.logDebug("on completion");
			handler.sendEmptyMessage(1007);
		}
	};
	
	private MediaPlayer.OnBufferingUpdateListener bufferingListener=new MediaPlayer.OnBufferingUpdateListener(){

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			bufferPercent=percent;
		}
	};
	
	/**
	 * Fits the video inside the screen while keeping its aspect ratio, by dividing both sides by
	 * the larger of the two size ratios. For a 1920x1080 video on a 1080x2340 screen, x is 1.778
	 * and y is 0.46, so the surface becomes 1080x607. Before the video size is known, both sides
	 * are 0 and nothing changes.
	 */
	private void adjustVideoSize(){
		if(mediaPlayer==null)
			return;
		float vw=mediaPlayer.getVideoWidth();
		float vh=mediaPlayer.getVideoHeight();
		if(vw==0||vh==0)
			return;
	
		float sw=ViewUtils.screenWidth(context);
		float sh=ViewUtils.screenHeight(context);
		float x=vw/sw;
		float y=vh/sh;
		float m=x>y?x:y;
		int nw=(int)(vw/m);
		int nh=(int)(vh/m);
		surfaceView.setLayoutParams(ViewUtils.frameParams(nw,nh,Gravity.CENTER));
		// Showing the bars after a resize auto-hides them only while playing.
		if(playing)
			handler.sendEmptyMessage(1010);
		else
			handler.sendEmptyMessage(1012);
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes the surface size against the new screen dimensions.
		adjustVideoSize();
	}
	
	private SurfaceHolder.Callback surfaceCallback=new SurfaceHolder.Callback(){

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			ViewUtils.logDebug("on surface changed:"+width+"/"+height);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			ViewUtils.logDebug("on surface created");
			// The player gets its display only once the surface exists; until then, no video is
			// drawn.
			mediaPlayer.setDisplay(holder);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			ViewUtils.logDebug("on surface destoryed");
		}
	};
}
