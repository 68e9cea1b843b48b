package httpserver;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A small HTTP/1.1 server. start() binds the socket and returns; one thread accepts, and each
 * connection gets its own thread and one request. stop() closes the socket, which ends the
 * accepting thread.
 */
public class ProxyServer {
	public interface ProxyServerListener{
		void onServerStart();
		/** Answers through response; a request left unanswered gets 404. */
		void handleRequest(HttpRequest request,HttpResponse response) throws Exception;
		void onServerExit();
	}

	private final ProxyServerListener listener;
	private final String host;
	private final int port;
	private ServerSocket serverSocket;

	/** Listens on 127.0.0.1:8200, the address the video player's callers build. */
	public ProxyServer(ProxyServerListener listener){
		this(listener,"127.0.0.1",8200);
	}

	public ProxyServer(ProxyServerListener listener,String host,int port){
		this.listener=listener;
		this.host=host;
		this.port=port;
	}

	/** Throws IllegalStateException when the address cannot be bound. */
	public void start(){
		final ServerSocket socket;
		try{
			socket=new ServerSocket();
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(host,port));
		}catch(IOException e){
			throw new IllegalStateException("cannot listen on "+host+":"+port,e);
		}
		serverSocket=socket;
		listener.onServerStart();
		new Thread(){
			@Override
			public void run(){
				try{
					while(true){
						final Socket client=socket.accept();
						new Thread(){
							@Override
							public void run(){
								serve(client);
							}
						}.start();
					}
				}catch(IOException e){
					// stop() closed the socket
				}
				listener.onServerExit();
			}
		}.start();
	}

	public void stop(){
		try{
			if(serverSocket!=null)
				serverSocket.close();
		}catch(IOException e){
		}
		serverSocket=null;
	}

	private void serve(Socket client){
		try{
			HttpResponse response=new HttpResponse(new BufferedOutputStream(client.getOutputStream()));
			listener.handleRequest(new HttpRequest(client.getInputStream()),response);
			if(!response.headersSent)
				response.status="404 Not Found";
			response.finish();
		}catch(Exception e){
			// Mostly a client that went away mid-body (a player seeking); the connection just closes.
			Log.w("ProxyServer","request failed: "+e);
		}finally{
			try{
				client.close();
			}catch(IOException e){
			}
		}
	}
}
